/*
 * Decodes the provisioning reply after the parent parse, storing byte 4 as a signed status.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageDTSProvisionResponse extends GarmevelMessage {

    public MessageDTSProvisionResponse(){
        this.commandCode = CommandCode.TRX_CMD_PROVISION_DEVICE.getCode();
    }

    public int status;

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        this.status = data[4];
    }
}
