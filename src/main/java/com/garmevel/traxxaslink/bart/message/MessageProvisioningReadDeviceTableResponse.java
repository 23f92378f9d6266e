/*
 * Parses the device-table reply into at most eight LocalDevice records. The header gives a status
 * byte at offset 4, the entry number at 5 and the device count at 6. Each device record from
 * offset 7 is 33 bytes: 9 guid, 10 model, 10 revision, three revision numbers and one packed
 * device byte. Errors go into status: -134 for a short frame, -234 for a count outside 1 to 8, or
 * the device's own negative status.
 */
package com.garmevel.traxxaslink.bart.message;

import java.util.Arrays;

public class MessageProvisioningReadDeviceTableResponse extends GarmevelMessage {
    public int entryNumber;
    public int maxDevices;
    public LocalDevice[] device_table;
    public int status;

    public MessageProvisioningReadDeviceTableResponse()
    {
        status = -1;
        commandCode = CommandCode.TRX_CMD_READ_DEVICE_TABLE.getCode();
    }

    @Override
    public void setValuesForData(final byte[] data)
    {
        super.setValuesForData(data);

        if(data.length < 5)
        {
            status = -134;
            return;
        }

        // The status byte is signed, so values 0x80 to 0xFF count as errors and end parsing. A
        // zero or positive status is kept as the result.
        if ((status = data[4]) < 0) {
            return;
        }

        if(data.length < 7)
        {
            status = -134;
            return;
        }

        entryNumber = data[5] & 0xff;

        maxDevices = data[6] & 0xff;

        if(maxDevices == 0 || maxDevices > 8)
        {
            status = -234;
            return;
        }

        device_table = new LocalDevice[maxDevices];

        int index = 7;
        for(int i=0; i<maxDevices; i++)
        {
            // Parsing stops when a whole 33-byte record no longer fits, which leaves that slot and
            // all later ones null.
            if(index + 33 > data.length)
            {
                break;
            }

            byte[] guidBytes = Arrays.copyOfRange(data, index, index+=9);
            byte[] modelBytes = Arrays.copyOfRange(data, index, index+=10);
            byte[] revisionBytes = Arrays.copyOfRange(data, index, index+=10);

            int revMajor = data[index++] & 0xff;
            int revMinor = data[index++] & 0xff;
            int revInc = data[index++] & 0xff;

            // In the packed byte, the low 7 bits give the board type, the low 4 bits the slot, the
            // high 4 bits the device, and bit 7 the ESC downloader flag. For example, 0x93 gives
            // type 0x13, slot 3, device 9, with the flag set.
            int deviceField = data[index++] & 0xff;
            byte devTypeVal = (byte)(deviceField & 0x7f);
            int slot = (deviceField >> 0) & 0xf;
            int device = (deviceField >> 4) & 0xf;

            BoardType devType = BoardType.fromVal(devTypeVal & 0xff);
            // An unknown board type leaves its slot null. Index has already moved past the record,
            // so the next record stays aligned.
            if(devType == null)
            {
                continue;
            }

            boolean devInDownloaderMode = false;
            if(isESC(devType))
            {
                devInDownloaderMode = (((deviceField >> 7) & 1) > 0);  //esc_dwndl_mode;
            }
            else if(devType != BoardType.BRD_NONE)
            {
                // Boards that are not ESCs have no flag bit. They are treated as in downloader
                // mode when their application revision reads 0.0.0.
                devInDownloaderMode = revMajor == 0 && revMinor == 0 && revInc == 0;
            }
            else
            {
                devInDownloaderMode = false;
            }

            LocalDevice local_device = new LocalDevice();
            local_device.guid_array = guidBytes;

            local_device.guid = "";
            for(byte b : guidBytes)
            {
                local_device.guid = String.format("%s%02x", local_device.guid, b);
            }

            local_device.deviceModel = "";
            for(byte b : modelBytes)
            {
                if(b == 0x00)
                {
                    break;
                }
                else if(b >= 0x20 && b <= 0x7E) // only put printable characters
                {
                    local_device.deviceModel = String.format("%s%c", local_device.deviceModel, b);
                }
            }

            local_device.deviceVersion = "";
            for(byte b : revisionBytes)
            {
                if(b == 0x00)
                {
                    break;
                }
                else if(b >= 0x20 && b <= 0x7E) // only put printable characters
                {
                    local_device.deviceVersion = String.format("%s%c", local_device.deviceVersion, b);
                }
            }

            local_device.revMajor = revMajor;
            local_device.revMinor = revMinor;
            local_device.revInc = revInc;
            local_device.slot = slot;
            local_device.device = device;
            local_device.devType = devType;
            local_device.inDownloader = devInDownloaderMode;

            device_table[i] = local_device;
        }
    }
}
