/*
 * Stand-in part (see LinkModule): the transmitter's drive effects, channel settings and
 * multi-function knob. It keeps each drive-effect value (0x43), channel setting (0x45) and knob
 * assignment (0x41) the app sends and reports them back (0x42, 0x44, 0x40); it takes the channel
 * setup mode (0x05) and reports the knob's position (0x81, ADC channel 3) from `knob`.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.util.TreeMap;

public final class DriveEffects {
    /** Drive effect id (GarmevelMessage.DriveEffect value) -> raw value. */
    public final TreeMap<Integer, Integer> values = new TreeMap<>();
    /** Per channel (ChannelSetupId ordinal), the settings by ChannelSettingId value 0-5 in PWM units. */
    public final int[][] channels = new int[5][];
    public boolean channelSetupMode;
    /** TRX_MFK ordinal; 5 is "disabled". */
    public int knobAssignment = 5;
    /** The knob's ADC reading, 0 to 1022. */
    public int knob = 511;

    private DriveEffects() {
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new int[] {0, 0, 0, 500, 1000, 750}; // reversed, trim, subtrim, low, high, mid
        }
    }

    static DriveEffects install(LinkModule m) {
        DriveEffects e = new DriveEffects();
        m.onCommand(0x42, (module, p) -> {
            int value = e.values.getOrDefault(p[0] & 0xFF, 0);
            module.reply(0x42, p[0], (byte) 1, (byte) (value >> 8), (byte) value);
        });
        m.onCommand(0x43, (module, p) -> {
            e.values.put(p[0] & 0xFF, (int) (short) ((p[2] & 0xFF) << 8 | (p[3] & 0xFF)));
            module.reply(0x43, p[0], (byte) 0, p[2], p[3]);
        });
        m.onCommand(0x44, (module, p) -> {
            int channel = p[0] & 0xFF, setting = p[1] & 0xFF;
            if (channel >= e.channels.length || (setting > 5 && setting != 0xFF)) {
                module.reply(0x44, p[0], p[1], (byte) 0, (byte) 0);
                return;
            }
            int[] asked = setting == 0xFF ? e.channels[channel] : new int[] {e.channels[channel][setting]};
            byte[] reply = new byte[4 + 2 * asked.length];
            reply[0] = p[0];
            reply[1] = p[1];
            reply[2] = 1;
            reply[3] = (byte) asked.length;
            for (int i = 0; i < asked.length; i++) {
                reply[4 + 2 * i] = (byte) (asked[i] >> 8);
                reply[5 + 2 * i] = (byte) asked[i];
            }
            module.reply(0x44, reply);
        });
        m.onCommand(0x45, (module, p) -> {
            int channel = p[0] & 0xFF, setting = p[1] & 0xFF;
            boolean known = channel < e.channels.length && setting <= 5;
            if (known) {
                e.channels[channel][setting] = (short) ((p[2] & 0xFF) << 8 | (p[3] & 0xFF));
            }
            module.reply(0x45, p[0], p[1], p[4], (byte) (known ? 0 : -1), p[2], p[3]);
        });
        m.onCommand(0x05, (module, p) -> {
            e.channelSetupMode = p[1] == 1;
            module.reply(0x05, p[1], (byte) 0);
        });
        m.onCommand(0x40, (module, p) -> module.reply(0x40, (byte) e.knobAssignment));
        m.onCommand(0x41, (module, p) -> {
            e.knobAssignment = p[0] & 0xFF;
            module.reply(0x41, p[0], (byte) 0);
        });
        m.onCommand(0x81, (module, p) -> {
            boolean knobChannel = p[0] == 3;
            module.reply(0x81, p[0], (byte) (knobChannel ? 1 : 0), (byte) (e.knob >> 8), (byte) e.knob);
        });
        return e;
    }
}
