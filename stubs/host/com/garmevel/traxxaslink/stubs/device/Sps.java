/*
 * Stand-in part (see LinkModule): the SPS lighting module on the vehicle's network (node 0xB),
 * the first board (8 channels) or the V2 (12 channels). It keeps its channel configs, modes,
 * dimming and the outputs the app drives, and answers the app's info, config and output
 * datagrams from them; lightOn() is what its light outputs show.
 */
package com.garmevel.traxxaslink.stubs.device;

public class Sps {
    static final int NODE = 0xB;
    static final int PANEL_SWITCH = 16;
    static final int POWER_ON = 6;

    public final boolean v2;
    public final int channels;
    /** By default the version of the bundled lighting module firmware (sps_1_0_0.bin), so no update is pending. */
    public int[] version = {1, 0, 0};
    /** Per channel: mode selection in bits 0-2, action in bits 3-7. */
    public final int[] config;
    /** V2 only: per channel mode2 and dimmer level, and the global ones. */
    public final int[] mode2;
    public final int[] dimmer;
    /** The lighting mode (0 low, 1 high, 2 always on); V2 also has mode2 (steering, hazard). */
    public int mode;
    public int mode2Global;
    public int globalDimmer = 100;
    /** The channels the app drives (bit per channel) and the levels it set them to. */
    public int appMask;
    public final int[] appLevel;

    private Sps(boolean v2) {
        this.v2 = v2;
        channels = v2 ? 12 : 8;
        config = new int[channels];
        mode2 = new int[channels];
        dimmer = new int[channels];
        appLevel = new int[channels];
        int[] defaults = {130, 132, 130, 132, 6, 8, 7, 16};
        for (int ch = 0; ch < channels; ch++) {
            config[ch] = ch < 8 ? defaults[ch] : PANEL_SWITCH << 3 | 1;
            dimmer[ch] = 100;
        }
    }

    /** A driven channel shows the app's level; a panel switch follows the mode; power-on is lit. */
    public boolean lightOn(int ch) {
        if ((appMask >> ch & 1) != 0) {
            return appLevel[ch] != 0;
        }
        int action = config[ch] >> 3 & 0x1F;
        return action == POWER_ON || action == PANEL_SWITCH && (config[ch] >> mode & 1) != 0;
    }

    /** A lighting module, the first board or the V2, on the network behind the link module. */
    public static Sps install(LinkModule m, boolean v2) {
        Sps sps = new Sps(v2);
        sps.listen(m);
        return sps;
    }

    private void listen(LinkModule m) {
        if (v2) {
            m.onDatagram(NODE, 0x01, (module, d) -> module.sendDatagram(NODE, d.sourceNode, 0x02, d.transactionId,
                    (byte) version[0], (byte) version[1], (byte) version[2], (byte) 1, (byte) 0, (byte) 0));
            m.onDatagram(NODE, 0xA010, this::setDimming);
        } else {
            m.onDatagram(NODE, 0x10, (module, d) -> module.sendDatagram(NODE, d.sourceNode, 0x110, d.transactionId,
                    (byte) 1, (byte) version[0], (byte) version[1], (byte) version[2]));
        }
        m.onDatagram(NODE, 0x11, (module, d) -> module.sendDatagram(NODE, d.sourceNode, 0x111, d.transactionId, configBytes()));
        m.onDatagram(NODE, 0x12, this::setConfig);
        m.onDatagram(NODE, 0x13, (module, d) -> module.sendDatagram(NODE, d.sourceNode, 0x113, d.transactionId, outputBytes()));
        m.onDatagram(NODE, 0x14, this::setOutputs);
    }

    /** V1: [config] x 8, [mode]; V2: [mode1|action][mode2][dimmer] x 12, [mode1][mode2][global dimmer]. */
    private byte[] configBytes() {
        byte[] out = new byte[v2 ? 3 * channels + 3 : channels + 1];
        int at = 0;
        for (int ch = 0; ch < channels; ch++) {
            out[at++] = (byte) config[ch];
            if (v2) {
                out[at++] = (byte) mode2[ch];
                out[at++] = (byte) dimmer[ch];
            }
        }
        out[at++] = (byte) mode;
        if (v2) {
            out[at++] = (byte) mode2Global;
            out[at] = (byte) globalDimmer;
        }
        return out;
    }

    /** The same layout as configBytes; 0xFF leaves a field as it is. */
    private void setConfig(LinkModule m, LinkModule.Datagram d) {
        int step = v2 ? 3 : 1;
        if (d.payload.length < step * channels + 1) {
            return;
        }
        int[][] fields = v2 ? new int[][] {config, mode2, dimmer} : new int[][] {config};
        for (int ch = 0; ch < channels; ch++) {
            for (int f = 0; f < step; f++) {
                int value = d.payload[step * ch + f] & 0xFF;
                if (value != 0xFF) {
                    fields[f][ch] = value;
                }
            }
        }
        int at = step * channels;
        if ((d.payload[at] & 0xFF) != 0xFF) {
            mode = d.payload[at] & 0xFF;
        }
        if (v2 && d.payload.length >= at + 3) {
            if ((d.payload[at + 1] & 0xFF) != 0xFF) {
                mode2Global = d.payload[at + 1] & 0xFF;
            }
            if ((d.payload[at + 2] & 0xFF) != 0xFF) {
                globalDimmer = d.payload[at + 2] & 0xFF;
            }
        }
        m.sendDatagram(NODE, d.sourceNode, 0x112, d.transactionId, (byte) 0);
    }

    /** A byte a channel: bit 7 set when the app drives it, bit 0 its light. */
    private byte[] outputBytes() {
        byte[] out = new byte[channels];
        for (int ch = 0; ch < channels; ch++) {
            out[ch] = (byte) ((appMask >> ch & 1) << 7 | (lightOn(ch) ? 1 : 0));
        }
        return out;
    }

    /** The same layout as outputBytes: the app takes the channels with bit 7 and sets their level. */
    private void setOutputs(LinkModule m, LinkModule.Datagram d) {
        if (d.payload.length < channels) {
            return;
        }
        appMask = 0;
        for (int ch = 0; ch < channels; ch++) {
            appMask |= (d.payload[ch] >> 7 & 1) << ch;
            appLevel[ch] = d.payload[ch] & 1;
        }
        m.sendDatagram(NODE, d.sourceNode, 0x114, d.transactionId, (byte) 0);
    }

    /** [channel][level], channel 255 the global dimmer; answered [status][channel][level]. */
    private void setDimming(LinkModule m, LinkModule.Datagram d) {
        int channel = d.payload[0] & 0xFF;
        int level = Math.min(100, d.payload[1] & 0xFF);
        if (channel == 255) {
            globalDimmer = level;
        } else if (channel < channels) {
            dimmer[channel] = level;
        }
        m.sendDatagram(NODE, d.sourceNode, 0xA110, d.transactionId, (byte) (channel == 255 || channel < channels ? 0 : 1), (byte) channel, (byte) level);
    }
}
