/*
 * Decodes an expander telemetry frame into named numbers. Bytes 1 and 2 form a 16-bit presence
 * mask, and up to 13 following bytes form a packed bit stream. For each set mask bit, lowest
 * first, setValuesForData pulls that field's bits through get_next_number_of_bits. That reader's
 * byte and bit cursors are instance state, so they must be reset with newStart before each frame.
 * Decoded values go into _numberDict under keys such as rpms, temp and sd_1, which numberForKey
 * reads back; the map is never cleared, so a key keeps its old value when a later frame omits that
 * field.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

import java.util.HashMap;

public class MessageTelemetryExp extends GarmevelMessage
{
    /**
     * Each constant's ordinal is its bit number in the presence mask and also sets the order its
     * field appears in the bit stream.
     */
    public enum BitPosition {
        ExpanderControl,
        RxRpm,
        RxTempAndVolts,
        ExpGps,
        ExpSmartDevice1,
        ExpSmartDevice2,
        ExpSmartDevice3,
        ExpSmartDevice4,
        ExpSmartDevice5,
        ExpSmartDevice6,
    }

    private static final int eExpanderControl  = (1 << BitPosition.ExpanderControl.ordinal());
    private static final int eRxRpm            = (1 << BitPosition.RxRpm.ordinal());
    private static final int eRxTempAndVolts   = (1 << BitPosition.RxTempAndVolts.ordinal());
    private static final int eExpGps           = (1 << BitPosition.ExpGps.ordinal());
    private static final int eLastValidPosition = (1 << BitPosition.ExpSmartDevice6.ordinal());
    private static final int eExpSmartDevice1  = (1 << BitPosition.ExpSmartDevice1.ordinal());
    private static final int eExpSmartDevice2  = (1 << BitPosition.ExpSmartDevice2.ordinal());
    private static final int eExpSmartDevice3  = (1 << BitPosition.ExpSmartDevice3.ordinal());
    private static final int eExpSmartDevice4  = (1 << BitPosition.ExpSmartDevice4.ordinal());
    private static final int eExpSmartDevice5  = (1 << BitPosition.ExpSmartDevice5.ordinal());
    private static final int eExpSmartDevice6  = (1 << BitPosition.ExpSmartDevice6.ordinal());

    private final static int BIT_MASK_LENGTH = 16;
    /**
     * Mask for each presence bit, indexed like BitPosition.values(). The six trailing zeros pad it
     * to 16 entries, so bits 10 to 15 never match and BitPosition.values() is never indexed past
     * its ten constants.
     */
    private static final int[] expanderAndValues = {eExpanderControl,
                                                    eRxRpm,
                                                    eRxTempAndVolts,
                                                    eExpGps,
                                                    eExpSmartDevice1,
                                                    eExpSmartDevice2,
                                                    eExpSmartDevice3,
                                                    eExpSmartDevice4,
                                                    eExpSmartDevice5,
                                                    eExpSmartDevice6,
                                                    0,
                                                    0,
                                                    0,
                                                    0,
                                                    0,
                                                    0,
    };
    /**
     * Holds the latest decoded value per key; entries are only added or replaced.
     */
    private final HashMap<String, Integer> _numberDict = new HashMap<String, Integer>();


    /**
     * Bits still unread in the current byte for a given bit offset, e.g. offset 3 leaves 5.
     */
    private static final int bit_index_at_start[]   = { 8, 7, 6, 5, 4, 3, 2, 1 };
    /**
     * Right shift that brings the top n bits of the next byte down to bit 0, indexed by n; for n
     * from 1 to 7 it equals 8 - n.
     */
    private static final int num_bits_to_shift[]    = { 0, 7, 6, 5, 4, 3, 2, 1, 0 };
    /**
     * Keeps the unread low bits of the current byte for a given bit offset, e.g. offset 2 keeps
     * 0x3F.
     */
    private static final int bit_masks[]            = { 0xFF, 0x7F, 0x3F, 0x1F, 0xF, 0x07, 0x03, 0x01 };
    /**
     * Mask of the low n bits, indexed by n for n from 1 to 8.
     */
    private static final int mbit_masks[]           = { 0x01, 0x01, 0x03, 0x07, 0xF, 0x1F, 0x3F, 0x7F, 0xFF };

    /**
     * Read cursor shared across calls. After each read, byte_index and bit_index are recomputed
     * from overall_bit_index, and bit offset 0 is a byte's most significant bit.
     */
    private int byte_index = 0;
    private int overall_bit_index = 0;
    private int bit_index = 0;

    private int _last_rpms;
    private int _last_temp;
    private int _last_volts;
    private int _last_gps_speed;
    private int _last_gps_quality;
    private int _last_sd_1;
    private int _last_sd_2;
    private int _last_sd_3;
    private int _last_sd_4;
    private int _last_sd_5;
    private int _last_sd_6;
    private int _last_telemetry_alarm;


    /**
     * Reads numBits bits, most significant first, and advances the cursor; newStart only resets
     * the cursor and returns 0. Returns 0 without advancing when numBits exceeds 8, data is null
     * or empty, or the cursor is already past the end.
     */
    int get_next_number_of_bits(int numBits, byte[] data, boolean newStart)
    {
        if(newStart) {
            byte_index = 0;
            overall_bit_index = 0;
            bit_index = 0;
            return 0;
        }

        int val = 0;

        if (numBits > 8  || data == null || data.length == 0 || byte_index >= data.length) {
            // can't go beyond a byte right now
            return val;
        }

        int avail = bit_index_at_start[bit_index] - numBits;
        // The field fits in the current byte, so mask off the bits already read and shift out the
        // bits after it: offset 2 reading 3 bits gives (b & 0x3F) >> 3.
        if (avail >= 0) {
            int numBitsToShift = (numBits >= bit_index_at_start[bit_index] ? 0 : avail);
            val = (data[byte_index] & bit_masks[bit_index]) >> numBitsToShift;
        }
        else {
            // The field spans two bytes. Both choices of firstBit pick the mask of the bits left
            // in this byte, and the rest come from the top of the next byte, read as 0 past the
            // end. Offset 2 reading 8 bits takes this byte's low 6 bits shifted left 2, plus next
            // >> 6 & 0x03.
            int firstBitShift = numBits - bit_index;
            int firstBit = firstBitShift >= 0 ? mbit_masks[bit_index_at_start[bit_index]] : mbit_masks[8-bit_index];
            val = (firstBit & data[byte_index++]);

            int remainder = numBits - bit_index_at_start[bit_index];
            if (remainder > 0) {
                int toShift = num_bits_to_shift[remainder];
                int shifted = ((byte_index < data.length ? data[byte_index] : 0) >> toShift);
                int andVal = shifted & mbit_masks[remainder];
                val =  val << remainder;
                val += andVal;
            }
        }

        // After 10 bits in total, byte_index is 1 and bit_index is 2.
        overall_bit_index += numBits;
        bit_index = (overall_bit_index % 8);
        byte_index  = (overall_bit_index / 8);

        return val;
    }


    /**
     * Returns null for a null or empty key or for one no frame has produced yet; otherwise returns
     * the most recent decoded value.
     */
    public Integer numberForKey(String key)
    {
        if(key == null || key.isEmpty()){
            return null;
        }

        if(!_numberDict.containsKey(key)){
            return null;
        }

        return _numberDict.get(key);
    }

    /**
     * Nothing is appended, so this message carries no payload of its own.
     */
    public byte[] dataRepresentation(){
        byte[] data;
        ByteBufferArray arr = new ByteBufferArray(255);

        data = arr.toByteArray();
        return data;
    }


    private void despike(Integer inputValue, Integer last)
    {
        // does not yet do anything


       if(inputValue == null || last == null){
           return;
       }

        if ((inputValue > last * 2) && (last>0)) {
           int temp = inputValue;
        }
    }

    public void setValuesForData(byte[] data){
        super.setValuesForData(data);

        // Frames shorter than 3 bytes leave the map untouched after the superclass parse.
        if(data.length < 3){
            return;
        }

        byte sop = data[0];
        // Big-endian presence mask: bytes 0x00 0x06 set bits 1 and 2, so RPM and then temperature
        // and voltage are decoded.
        int telem1 = ((data[1] << 8) & 0xFF00) | (data[2] & 0x00FF);

        // Copies at most 13 payload bytes starting at byte 3; a shorter frame leaves the tail
        // zeroed.
        byte[] telem = new byte[13];
        int iter = 0;
        for (int ii=3; ii<Math.min(telem.length+3, data.length); ++ii, ++iter) {
            telem[iter] = data[ii];
        }

        byte[] bad_things = null;
        // Resets the shared cursor; a reset call ignores the null array.
        get_next_number_of_bits(0, bad_things, true);
        int val = 0;
        // Fields are consumed in mask-bit order, so each branch must read exactly its field's
        // width or every later field is misaligned.
        for (int index=0; index<BIT_MASK_LENGTH; ++index) {
            if ((expanderAndValues[index] & telem1) > 0) {
                BitPosition pos = BitPosition.values()[index];
                if (pos == BitPosition.ExpanderControl) {
                    // The expander control byte is read only to skip its 8 bits.
                    get_next_number_of_bits(8, telem, false);
                }
                else if(pos == BitPosition.RxRpm) {
                    // 16-bit RPM, high byte first.
                    val = (get_next_number_of_bits(8, telem, false) << 8) + get_next_number_of_bits(8, telem, false);
                    despike(val, _last_rpms);
                    _numberDict.put("rpms", val);
                }
                else if(pos ==  BitPosition.RxTempAndVolts){
                    // Two 10-bit values, each an 8-bit read with a 2-bit read appended below it; a
                    // zero voltage forces the temperature to 0.
                    int temp = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    int volts = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    if(volts == 0){
                        temp = 0;
                    }
                    despike(temp, _last_temp);
                    despike(volts, _last_volts);
                    _numberDict.put("temp", temp);
                    _numberDict.put("volts", volts);
                }
                else if(pos ==  BitPosition.ExpGps ){
                    // An 11-bit speed followed by a 3-bit quality, 14 bits in all.
                    int speed = (get_next_number_of_bits(8, telem, false) << 3) + get_next_number_of_bits(3, telem, false);
                    despike(speed, _last_gps_speed);
                    _numberDict.put("gps_speed", speed);
                    int quality = get_next_number_of_bits(3, telem, false);
                    _numberDict.put("gps_quality", quality);
                }
                else if(pos == BitPosition.ExpSmartDevice1){
                    // 10-bit smart-device value, and the same layout holds for devices 2 to 6; the
                    // readings 1023 and 1020 are stored as 0.
                    int val2 = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    if (val2 == 1023 || val2 == 1020){
                        val2 = 0;
                    }
                    despike(val2, _last_sd_1);
                    _numberDict.put("sd_1", val2);
                }
                else if(pos == BitPosition.ExpSmartDevice2 ){
                    int val2 = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    if (val2 == 1023 || val2 == 1020){
                        val2 = 0;
                    }
                    despike(val2, _last_sd_2);
                    _numberDict.put("sd_2", val2);
                }
                else if(pos == BitPosition.ExpSmartDevice3){
                    int val2 = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    if (val2 == 1023 || val2 == 1020){
                        val2 = 0;
                    }
                    despike(val2, _last_sd_3);
                    _numberDict.put("sd_3", val2);
                }
                else if(pos == BitPosition.ExpSmartDevice4){
                    int val2 = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    if (val2 == 1023 || val2 == 1020){
                        val2 = 0;
                    }
                    despike(val2, _last_sd_4);
                    _numberDict.put("sd_4", val2);
                }
                else if(pos == BitPosition.ExpSmartDevice5){
                    int val2 = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    if (val2 == 1023 || val2 == 1020){
                        val2 = 0;
                    }
                    despike(val2, _last_sd_5);
                    _numberDict.put("sd_5", val2);
                }
                else if(pos == BitPosition.ExpSmartDevice6 ){
                    int val2 = (get_next_number_of_bits(8, telem, false) << 2) + get_next_number_of_bits(2, telem, false);
                    if (val2 == 1023 || val2 == 1020){
                        val2 = 0;
                    }
                    despike(val2, _last_sd_6);
                    _numberDict.put("sd_6", val2);
                }
            }

        }
    }
}
