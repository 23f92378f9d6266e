/*
 * Decodes a telemetry payload, read big-endian from offset 0, into temperature, battery and rpm
 * timing values; it only parses and sends nothing.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageBasicTelemetryV2 extends GarmevelMessage {
    public int temp_adc;
    public int batt_adc;
    public int rpm_us;

    public MessageBasicTelemetryV2() {
        this.commandCode = -1; // not a real command
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        // temperature and batt
        int curr = 0;
        // Two bytes form an unsigned 16-bit value, so 0x01 0x2C gives 300.
        this.temp_adc = ((0xff & data[curr++]) << 8) & 0xff00;
        this.temp_adc |= (0xff & data[curr++]) & 0x00ff;
        this.batt_adc = ((0xff & data[curr++]) << 8) & 0xff00;
        this.batt_adc |= ((0xff & data[curr++])) & 0x00ff;
        if (this.batt_adc == 0)
            this.temp_adc = 0; // a zero battery reading also clears the temperature

        // rpm us
        this.rpm_us = ((0xff & data[curr++]) << 24) & 0xff000000;
        this.rpm_us += ((0xff & data[curr++]) << 16) & 0x00ff0000;
        this.rpm_us += ((0xff & data[curr++]) << 8) & 0x0000ff00;
        this.rpm_us += (0xff & data[curr++]) & 0x000000ff;
    }
}
