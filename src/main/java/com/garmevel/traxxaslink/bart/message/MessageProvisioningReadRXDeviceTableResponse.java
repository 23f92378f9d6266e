/*
 * Parses the receiver's device-table reply, which holds at most two devices. The header carries
 * status at offset 4, the entry number at 5, the receiver board type at 7 and the device count at
 * 8. Each 33-byte device record from offset 9 is unpacked field by field, the same way as the
 * general device table. Failures set status to -66, and a negative status byte from the device
 * ends parsing with that value.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageProvisioningReadRXDeviceTableResponse extends GarmevelMessage {
    public int entryNumber;
    public LocalDevice[] device_table;
    public int numDevices;
    public int status;

    public MessageProvisioningReadRXDeviceTableResponse()
    {
        // These preset the inherited framing fields: start byte 0xaa and length 7.
        sop = (byte)0xaa;
        commandCode = CommandCode.TRX_CMD_READ_RX_DEVICE_TABLE.getCode();
        length = 7;
    }

    @Override
    public void setValuesForData(byte[] data)
    {
        super.setValuesForData(data);

        // 75 bytes is the 9-byte header plus two 33-byte records. Since at most two devices are
        // allowed below, the loop never reads past the end.
        if(data.length < 75)
        {
            status = -66;
            return;
        }

        if((status = data[4]) < 0) {
            return;
        }

        entryNumber = data[5] & 0xff;
        BoardType.fromVal(data[7] & 0xff); // receiver board type, not used
        numDevices = data[8] & 0xff;

        if(numDevices > 2)
        {
            status = -66;
            return;
        }

        device_table = new LocalDevice[numDevices];

        int buffer_index = 9;

        for(int i = 0; i < numDevices; i++)
        {
            byte[] guid = new byte[9];
            byte[] model_num = new byte[10];
            byte[] app_rev = new byte[10];

            for(int j = 0; j < 9; j++)
            {
                guid[j] = data[buffer_index++];
            }
            for(int j = 0; j < 10; j++)
            {
                model_num[j] = data[buffer_index++];
            }
            for(int j = 0; j < 10; j++)
            {
                app_rev[j] = data[buffer_index++];
            }

            int revMajor = data[buffer_index++] & 0xff;
            int revMinor = data[buffer_index++] & 0xff;
            int revInc = data[buffer_index++] & 0xff;

            int deviceField = data[buffer_index++] & 0xff;
            byte devTypeVal = (byte)(deviceField & 0x7f);
            // Slot is the low nibble. Device is the high nibble and is at most 15, because
            // deviceField is at most 255; for example, 0x93 gives slot 3 and device 9.
            int slot = (deviceField >> 0) & 0x0f;
            int device = (deviceField >> 4) & 0x7f;

            BoardType devType = BoardType.fromVal(devTypeVal & 0xff);
            boolean devInDownloaderMode = false;
            // ESC boards report downloader mode in bit 7. Other boards count as in the downloader
            // when their revision is 0.0.0, and BRD_NONE never does.
            if(isESC(devType))
            {
                devInDownloaderMode = (((deviceField >> 7) & 1) > 0);  //esc_dwndl_mode;
            }
            else if(devType != BoardType.BRD_NONE)
            {
                devInDownloaderMode = revMajor == 0 && revMinor == 0 && revInc == 0;
            }
            else
            {
                devInDownloaderMode = false;
            }

            LocalDevice local_device = new LocalDevice();
            local_device.guid_array = guid;

            // Each guid byte becomes two lowercase hex digits, giving an 18-character string.
            StringBuilder strBuilder = new StringBuilder();
            local_device.guid = "";
            for(int k = 0; k < 9; k++)
            {
                strBuilder.append(String.format("%02x", (guid[k])));
            }
            local_device.guid = strBuilder.toString();

            local_device.deviceModel = "";
            // Model number and revision text end at the first zero byte and keep only printable
            // ASCII, skipping other bytes.
            for(int k = 0; k < 10; k++)
            {
                byte val = model_num[k];
                if(val == 0x00)
                {
                    break;
                }
                else if(val >= 0x20 && val <= 0x7E) // only put printable characters
                {
                    local_device.deviceModel = String.format("%s%c", local_device.deviceModel, val);
                }
            }

            local_device.deviceVersion = "";
            for(int k = 0; k < 10; k++)
            {
                byte val = app_rev[k];
                if(val == 0x00)
                {
                    break;
                }
                else if(val >= 0x20 && val <= 0x7E) // only put printable characters
                {
                    local_device.deviceVersion = String.format("%s%c", local_device.deviceVersion, val);
                }
            }

            local_device.revMajor = revMajor;
            local_device.revMinor = revMinor;
            local_device.revInc = revInc;
            local_device.slot = slot;
            local_device.device = device;
            local_device.inDownloader = devInDownloaderMode;
            local_device.devType = devType;

            device_table[i] = local_device;
        }
    }
}
