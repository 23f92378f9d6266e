/*
 * Parses the receive route table reply into at most ten RouteData records of 17 bytes each,
 * starting at offset 6 after the status and count bytes.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageProvisioningReadRouteTableResponse extends GarmevelMessage {

    private static final int DEVICE_TABLE_SIZE = 10;

    public RouteData[] route_table;
    public int maxDevices;

    public int status;

    public MessageProvisioningReadRouteTableResponse()
    {
        commandCode = CommandCode.TRX_CMD_READ_RECEIVE_ROUTE.getCode();
    }

    @Override
    public void setValuesForData(final byte[] data)
    {
        super.setValuesForData(data);

        // 176 bytes is the 6-byte header plus ten 17-byte records. A shorter frame leaves status
        // at its prior value (0 on a new instance) and route_table null.
        if(data.length < 176)
        {
            return;
        }

        if((status = data[4]) < 0) {
            return;
        }

        // The count is capped at ten so the loop stays inside the 176 bytes checked above; for
        // example, a count byte of 12 reads 10 records.
        maxDevices = Math.min(data[5] & 0xff, DEVICE_TABLE_SIZE);
        route_table = new RouteData[maxDevices];

        int index = 6;
        for(int i=0; i<maxDevices; i++)
        {
            RouteData route_data = new RouteData();

            route_data.i2c_addr = data[index++];
            route_data.i2c_brd = BoardType.fromVal(data[index++]);
            route_data.i2c_id = new byte[9];
            for(int j = 0; j < 9; j++) {
                route_data.i2c_id[j] = data[index++];
            }
            route_data.app_rev_major = data[index++] & 0xff;
            route_data.app_rev_minor = data[index++] & 0xff;
            route_data.app_rev_inc = data[index++] & 0xff;
            route_data.dwndld_rev_major = data[index++] & 0xff;
            route_data.dwndld_rev_minor = data[index++] & 0xff;
            route_data.dwndld_rev_inc = data[index++] & 0xff;

            route_table[i] = route_data;
        }
    }
}
