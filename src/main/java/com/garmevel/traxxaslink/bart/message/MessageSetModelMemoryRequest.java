/*
 * Serializes a ModelData into the parameter-write payload. The payload starts with four header
 * bytes, the model index third, and from the guid onward fields follow the order
 * MessageNewModelLinked reads them. That order is the 9-byte guid, five single-byte settings, each
 * drive channel in 10 bytes, each aux channel in 6 bytes, then the 10-byte model number, 10-byte
 * revision and 24-byte name. End points are written high byte first and text fields are zero
 * padded.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageSetModelMemoryRequest extends GarmevelMessage {

    /**
     * The model data is held by reference, so the bytes reflect its values when dataRepresentation
     * runs, not at construction.
     */
    private final ModelData _modelData;

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bba = new ByteBufferArray((char)0xff);

        bba.append(0);
        bba.append(0);
        bba.append(_modelIndex);
        bba.append(0);

        // guid is written as its first 9 bytes, zero padded
        byte[] guidBytes = {0,0,0,0,0,0,0,0,0};
        int i = 0;
        // The guid string's own encoded characters are copied, so "abc" gives bytes 0x61 0x62 0x63
        // followed by six zeros.
        for(byte b : _modelData.guid.getBytes())
        {
            if(i < 9)
            {
                guidBytes[i] = b;
                i++;
            }
            else
            {
                break;
            }
        }

        for(byte b : guidBytes)
        {
            bba.append(b);
        }

        bba.append(_modelData.attrib);
        bba.append(_modelData.strim_asgn);
        bba.append(_modelData.mfk_asgn);
        bba.append(_modelData.pwr_limiter_pct);
        bba.append(_modelData.ch_reversed);

        for(ParmDriveChSettings drive_ch : _modelData.drive_ch)
        {
            bba.append(drive_ch.trim_pwm);
            bba.append(drive_ch.subtrim_pwn);
            bba.append(drive_ch.scale_pct);
            bba.append(drive_ch.expo_pct);

            // Each 16-bit end point goes out high byte first, in the order lo, hi, mid; for
            // example, lo = 1000 (0x03E8) gives 0x03 then 0xE8.
            bba.append((byte)(drive_ch.endpts_pwm.lo>>8&0xff));
            bba.append((byte)(drive_ch.endpts_pwm.lo&0xff));

            bba.append((byte)(drive_ch.endpts_pwm.hi>>8&0xff));
            bba.append((byte)(drive_ch.endpts_pwm.hi&0xff));

            bba.append((byte)(drive_ch.endpts_pwm.mid>>8&0xff));
            bba.append((byte)(drive_ch.endpts_pwm.mid&0xff));
        }

        for(GarmevelMessage.ParmChSetPts aux_ch : _modelData.aux_ch)
        {
            bba.append((byte)(aux_ch.lo>>8&0xff));
            bba.append((byte)(aux_ch.lo&0xff));

            bba.append((byte)(aux_ch.hi>>8&0xff));
            bba.append((byte)(aux_ch.hi&0xff));

            bba.append((byte)(aux_ch.mid>>8&0xff));
            bba.append((byte)(aux_ch.mid&0xff));
        }

        byte[] modelNumBytes = new byte[10];
        int k = 0;
        byte[] revisionBytes = new byte[10];
        int l = 0;
        for(int m=0; m<10; m++)
        {
            modelNumBytes[m] = 0;
            revisionBytes[m] = 0;
        }

        // Each char is cut to its low 8 bits. Model number and revision must be at most 10
        // characters, because a longer string indexes past the array and throws.
        for(char c : _modelData.model_type.model_num.toCharArray())
        {
            modelNumBytes[k] = (byte)c;
            k++;
        }
        for(char c : _modelData.model_type.revision.toCharArray())
        {
            revisionBytes[l] = (byte)c;
            l++;
        }

        for(int i_model_num=0; i_model_num< 10; i_model_num++)
        {
            bba.append((byte)modelNumBytes[i_model_num]);
        }

        for(int j=0; j<10; j++)
        {
            bba.append((byte)revisionBytes[j]);
        }

        byte[] nameBytes = new byte[24];
        int n = 0;
        // The name is packed the same way into 24 bytes and must not exceed 24 characters.
        for(char c : _modelData.name.toCharArray())
        {
            nameBytes[n] = (byte)c;
            n++;
        }

        for(int i_name=0; i_name<24; i_name++)
        {
            bba.append((byte)nameBytes[i_name]);
        }

        return bba.toByteArray();
    }

    private final int _modelIndex;

    public MessageSetModelMemoryRequest(ModelData modelData, int modelIndex)
    {
        commandCode = CommandCode.TRX_CMD_PARM_WRITE.getCode();

        _modelData = modelData;
        _modelIndex = modelIndex;
    }
}
