/*
 * Parses a channel-setting reply and, on success, stores each signed 16-bit value both in
 * settingValues and in the matching channel setup of the current vehicle model, reached through
 * the shared MainViewModel link. A failed reply, or any missing link, vehicle or model, stops
 * parsing before any value is stored.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.HashMap;

public class MessageChannelSetupGetValueResponse extends GarmevelMessage{

    public int ch_id;
    public int ch_setting_id;
    public boolean success = false;
    public ChannelSetupId channelSetupId;
    public ChannelSettingId channelSettingId;
    public HashMap<ChannelSettingId, Integer> settingValues = new HashMap<>();

    public MessageChannelSetupGetValueResponse() {
        this.commandCode = CommandCode.TRX_CMD_GET_CH_SETTINGS.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        int curr = 4;
        // These header bytes are read signed, so a byte of 0x80 or more becomes negative; ch_id
        // then indexes ChannelSetupId.values() directly.
        ch_id = data[curr++];
        ch_setting_id = data[curr++];
        success = (data[curr++] > 0) ? true : false;
        int numSettings = data[curr++];

        if(!success){
            return;
        }

        // make all the parsed info available
        this.channelSetupId = ChannelSetupId.values()[this.ch_id];
        this.channelSettingId = ChannelSettingId.fromVal(this.ch_setting_id);

        // Values go into settingValues and the current vehicle's channel setup, if it has one.
        // Without a link, vehicle or model they are dropped.
        Link link = MainViewModel.i.link;
        if(link == null){return;}
        TLVehicle vehicle = link.vehicle;
        if(vehicle == null){return;}
        TLVehicleModel vehicleModel = vehicle.get_model();
        if(vehicleModel == null){return;}

        TLChannelSetup channelSetup = vehicleModel.channelSetupForId(this.channelSetupId);

        // A count of one ties the single value to the requested setting id; any other count pairs
        // the i-th value with the i-th ChannelSettingId constant, and a count of zero stores
        // nothing.
        if(numSettings == 1){
            int val = (0xFF & data[curr++]) << 8;
            val = (val & 0xFFFF00) | (0xFF & data[curr++]);
            // Shifting left then right by 16 sign-extends the 16-bit value, so bytes 0xFF 0xFE
            // give 0xFFFE, which becomes -2.
            val = val << 16 >> 16; // make sure this is handled as a signed value
            settingValues.put(this.channelSettingId, val);
            if(channelSetup != null){channelSetup.setBARTValue(val, this.channelSettingId);}
        } else{
            for(int settingIdx = 0; settingIdx < numSettings; settingIdx++){
                int val = (0xFF & data[curr++]) << 8;
                val = (val & 0xFFFF00) | (0xFF & data[curr++]);
                val = val << 16 >> 16; // make sure this is handled as a signed value
                settingValues.put(ChannelSettingId.values()[settingIdx], val);
                if(channelSetup != null){channelSetup.setBARTValue(val, ChannelSettingId.values()[settingIdx]);}
            }
        }
    }
}
