/*
 * Decodes the notification sent when a new model is linked. A fixed 108-byte frame is checked for
 * length, then its payload from offset 4 is read in one forward pass into the inherited model
 * fields. A single running index walks the bytes, so each field's offset depends on every read
 * before it, and changing the size or order of one read shifts everything after it. Text fields
 * end at the first zero byte and keep only printable ASCII. The revision bytes decide both whether
 * the model type text is kept and whether the model counts as bound.
 */
package com.garmevel.traxxaslink.bart.message;

import java.util.Arrays;

public class MessageNewModelLinked extends MessageGetModelMemoryResponse {
    public MessageNewModelLinked()
    {
        commandCode = GarmevelMessage.CommandCode.TRX_CMD_NEW_MODEL_LINKED.getCode();
    }

    @Override
    public void setValuesForData(byte[] data)
    {
        super.setValuesForData(data);
        // Any other length sets status to -1 and stops before reading anything. A 108-byte frame
        // guarantees that offsets 4 through 101, the range the parse uses, exist.
        if(data.length != 108)
        {
            status = -1;
            return;
        }
        else
        {
            status = 0;
        }

        int index = 4;

        modelIndex = data[index++] & 0xff;
        boardType = GarmevelMessage.BoardType.fromVal(data[index++] & 0xff);
        section = 0;

        modelData = new GarmevelMessage.ModelData();
        // Passing index+=9 as the end bound moves index past the nine bytes while they are copied.
        // Each byte becomes two lowercase hex digits, so 0x0A,0xFF gives "0aff" and nine bytes
        // give 18 characters.
        byte[] guidBytes = Arrays.copyOfRange(data, index, index+=9);
        modelData.guid = "";
        for(byte b : guidBytes)
        {
            modelData.guid = String.format("%s%02x", modelData.guid, b);
        }

        modelData.attrib = data[index++];
        modelData.strim_asgn = data[index++];
        modelData.mfk_asgn = data[index++];
        modelData.pwr_limiter_pct = data[index++];
        modelData.ch_reversed = data[index++];

        modelData.drive_ch = new GarmevelMessage.ParmDriveChSettings[2];
        for(int i=0; i<2; i++)
        {
            GarmevelMessage.ParmDriveChSettings drive_ch_i = new GarmevelMessage.ParmDriveChSettings();
            drive_ch_i.trim_pwm = data[index++];
            drive_ch_i.subtrim_pwn = data[index++];
            drive_ch_i.scale_pct = data[index++];
            drive_ch_i.expo_pct = data[index++];
            drive_ch_i.endpts_pwm = new GarmevelMessage.ParmChSetPts();
            // Each end point is a big-endian 16-bit value. Java evaluates the left operand first,
            // so the first byte read is the high half; for example 0x05,0xDC gives 0x05DC = 1500.
            drive_ch_i.endpts_pwm.lo = (data[index++]<<8&0xff00) | (data[index++]&0x00ff);
            drive_ch_i.endpts_pwm.hi = (data[index++]<<8&0xff00) | (data[index++]&0x00ff);
            drive_ch_i.endpts_pwm.mid = (data[index++]<<8&0xff00) | (data[index++]&0x00ff);
            modelData.drive_ch[i] = drive_ch_i;
        }

        modelData.aux_ch = new GarmevelMessage.ParmChSetPts[3];
        for(int i=0; i<3; i++)
        {
            GarmevelMessage.ParmChSetPts aux_ch_i = new GarmevelMessage.ParmChSetPts();
            aux_ch_i.lo = (data[index++]<<8&0xff00) | (data[index++]&0x00ff);
            aux_ch_i.hi = (data[index++]<<8&0xff00) | (data[index++]&0x00ff);
            aux_ch_i.mid = (data[index++]<<8&0xff00) | (data[index++]&0x00ff);
            modelData.aux_ch[i] = aux_ch_i;
        }

        modelData.model_type = new GarmevelMessage.ParmTrxModelType();
        // The following block of bytes contains model type data
        byte[] modelNumBytes = Arrays.copyOfRange(data, index, index+=10);
        // Check for junk. If junk is present, disregard it
        byte[] revisionBytes = Arrays.copyOfRange(data, index, index+=10);
        // The revision field counts as valid only if its first byte is nonzero and at least one of
        // its ten bytes is not 0xFF. Otherwise model number and revision both stay empty, even if
        // the model number bytes hold text.
        boolean revBytesAreValid = false;
        if(revisionBytes[0] != 0x00) // Check first byte
        {
            for (int j = 0; j < 10; j++) // Check entire field
            {
                if (revisionBytes[j] != (byte) 0xFF)  // If we find a byte that isn't 0xFF, the data is valid
                {
                    revBytesAreValid = true;
                    break;
                }
            }
        }
        modelData.model_type.model_num = "";
        modelData.model_type.revision = "";
        if(revBytesAreValid)
        {
            for(byte b : modelNumBytes)
            {
                // Reading stops at the first zero terminator. Non-printable bytes before it are
                // skipped rather than ending the string.
                if(b == 0x00)
                {
                    break;
                }
                if(b >= 0x20 && b <= 0x7E)
                {
                    modelData.model_type.model_num = String.format("%s%c", modelData.model_type.model_num, b);
                }
            }
            for(byte b : revisionBytes)
            {
                if(b == 0x00)
                {
                    break;
                }
                else if(b >= 0x20 && b <= 0x7E)
                {
                    modelData.model_type.revision = String.format("%s%c", modelData.model_type.revision, b);
                }
            }
        }

        byte[] nameBytes = Arrays.copyOfRange(data, index, index+=24);
        boolean nameIsValid = false;
        for (byte b : nameBytes)
        {
            if(b != 0x00)
            {
                nameIsValid = true;
                break;
            }
        }
        modelData.name = "";
        if(nameIsValid)
        {
            for (byte b : nameBytes)
            {
                if(b == 0x00)
                {
                    break;
                }
                else if(b >= 0x20 && b <= 0x7E)
                {
                    modelData.name = String.format("%s%c", modelData.name, b);
                }
            }
        }

        // Bound is judged over all ten revision bytes, separately from the validity test above:
        // any byte that is neither 0x00 nor 0xFF sets it.
        bound = false;
        for (int i = 0; i < 10; i++) {
            if (revisionBytes[i] != 0x00 && revisionBytes[i] != (byte)0xFF) {
                // If we find a byte in the rev that isn't 0x00 and isn't 0xFF, we can assume we're bound
                bound = true;
                break;
            }
        }
    }
}
