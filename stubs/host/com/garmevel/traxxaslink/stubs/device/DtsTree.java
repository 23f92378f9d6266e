/*
 * Stand-in for the DTS drag-race timing tree behind the link module: the stage unit (board type 4)
 * with its finish unit (board type 5). It keeps the race setup it is provisioned with, starts
 * races, and times each lane from the run it is given (a car's start delay after its green light
 * and its time down the track): reaction time, elapsed time, trap speed over the last ten inches
 * before the finish line, disqualifications and the winner. install() links the module's
 * transmitter to the stage unit and plays the DTS commands (hosts-device-data.md §3) and the
 * tree's status keys from that state.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.io.ByteArrayOutputStream;

public final class DtsTree {
    public static final int BOARD_STAGE = 4, BOARD_FINISH = 5;
    public static final int BEAM_UNKNOWN = 0, BEAM_ERROR = 1, BEAM_OK = 3;
    static final int CMD_PROVISION = 0x36, CMD_START = 0x70, CMD_ABORT = 0x71, CMD_RESULTS = 0x72,
            CMD_DIAG = 0x73, CMD_LINKED_VERSIONS = 0x75, CMD_RACE_COMPLETION = 0xC3;
    private static final double TRAP_FEET = 10.0 / 12.0;

    /** One car's run: seconds from its green light to leaving the stage beam (below 0: it left
     *  before the green), and seconds from the stage beam to the finish line (0: it did not finish). */
    public static final class Run {
        final double startDelay, trackTime;

        public Run(double startDelay, double trackTime) {
            this.startDelay = startDelay;
            this.trackTime = trackTime;
        }
    }

    // The set-up on the track: the transmitter links to one of the units (module.rx).
    public final LinkModule module;
    public final Board stage = new Board(BOARD_STAGE, "D75000000000000A01", 2, 1, 4);
    public final Board finish = new Board(BOARD_FINISH, "D75000000000000A02", 2, 1, 3);
    public boolean finishUnitOn = true;
    public double trackFeet = 66.0;
    /** Beam states, lane 1 and 2: pre-stage, stage (stage unit), speed trap, finish (finish unit). */
    public final int[] lane1Beams = {BEAM_OK, BEAM_OK, BEAM_OK, BEAM_OK};
    public final int[] lane2Beams = {BEAM_OK, BEAM_OK, BEAM_OK, BEAM_OK};
    public double stageLaserCelsius = 30, finishLaserCelsius = 40;

    // What the app sent.
    public int stageMode, treeMode, startMs, preStageMs, handsFreeStageMs, handStageMs, raceMs, displayMs;
    public int raceId, raceLanes;
    public boolean practice, racing;
    public int lane1DialInMs, lane2DialInMs;
    private Run _next1, _next2;
    private int[] _results;

    private DtsTree(LinkModule module) {
        this.module = module;
        stage.batteryAdc = 900;
        finish.batteryAdc = 850;
    }

    /** The tree beside the module: its transmitter linked to the stage unit. */
    public static DtsTree install(LinkModule module) {
        DtsTree tree = new DtsTree(module);
        module.rx = tree.stage;
        for (int command : new int[] {CMD_PROVISION, CMD_START, CMD_ABORT, CMD_RESULTS, CMD_DIAG, CMD_LINKED_VERSIONS}) {
            module.onCommand(command, (m, payload) -> tree.handle(command, payload));
        }
        for (int key = 9; key <= 22; key++) {
            int k = key;
            module.status.put(key, () -> tree.statusValue(k));
        }
        return tree;
    }

    /** The cars of the race in progress, or of the next race when none is in progress. */
    public void run(Run lane1, Run lane2) {
        _next1 = lane1;
        _next2 = lane2;
        if (racing) {
            finish();
        }
    }

    /** The unit the transmitter is linked to: BOARD_STAGE, BOARD_FINISH, or 0. */
    private int linkedUnit() {
        return module.rx == stage ? BOARD_STAGE : module.rx == finish && finishUnitOn ? BOARD_FINISH : 0;
    }

    /** The tree's keys of the status reply (MessageGetNewDeviceStatusResponse). */
    private int statusValue(int key) {
        switch (key) {
            case 9: return linkedUnit();                           // the alternate link
            case 10: return stage.batteryAdc;
            case 11: return stage.batteryAdc < 256 ? 1 : 0;
            case 12: return laserAdc(stageLaserCelsius);
            case 13: return stageLaserCelsius > 60 ? 1 : 0;
            case 14: return stageLaserCelsius > 35 ? 1 : 0;
            case 15: return racing ? 1 : 0;
            case 16: return _results != null ? 1 : 0;
            case 17: return 1;                                     // result channel enabled
            case 18: return finishUnitOn ? finish.batteryAdc : 0;
            case 19: return finishUnitOn && finish.batteryAdc < 256 ? 1 : 0;
            case 20: return finishUnitOn ? laserAdc(finishLaserCelsius) : 0;
            case 21: return finishUnitOn && finishLaserCelsius > 60 ? 1 : 0;
            case 22: return finishUnitOn && finishLaserCelsius > 35 ? 1 : 0;
            default: return 0;
        }
    }

    /** Answers one DTS command; through the finish unit or with no unit linked, "not linked". */
    private void handle(int command, byte[] payload) {
        if (linkedUnit() != BOARD_STAGE) {
            failure(command, -9);
            return;
        }
        switch (command) {
            case CMD_PROVISION:
                boolean provisioned = payload.length >= 28 && payload[9] == BOARD_STAGE;
                if (provisioned) {
                    stageMode = payload[14];
                    treeMode = payload[15];
                    startMs = u16(payload, 16);
                    preStageMs = u16(payload, 18);
                    handsFreeStageMs = u16(payload, 20);
                    handStageMs = u16(payload, 22);
                    raceMs = u16(payload, 24);
                    displayMs = u16(payload, 26);
                }
                failure(command, provisioned ? 0 : -1);
                break;
            case CMD_START:
                if (racing || payload.length < 10) {
                    failure(command, -2);                                      // busy
                    break;
                }
                raceId = s32(payload, 0);
                raceLanes = payload[4];
                practice = payload[5] != 0;
                lane1DialInMs = u16(payload, 6);
                lane2DialInMs = u16(payload, 8);
                racing = true;
                _results = null;
                module.reply(command, payload[0], payload[1], payload[2], payload[3], (byte) 0);
                // The tree has staged the cars and runs the lights: [race id][status][tree
                // lights][DQ lights] and the beams and units as they are now.
                ByteArrayOutputStream completion = new ByteArrayOutputStream();
                completion.write(payload, 0, 4);
                completion.write(new byte[3], 0, 3);
                byte[] diag = diagnostics();
                completion.write(diag, 0, diag.length);
                module.reply(CMD_RACE_COMPLETION, completion.toByteArray());
                if (_next1 != null || _next2 != null) {
                    finish();
                }
                break;
            case CMD_ABORT:
                failure(command, racing ? 0 : -1);
                racing = false;
                _next1 = _next2 = null;
                break;
            case CMD_RESULTS:
                if (_results == null) {
                    failure(command, -6);                                      // not available
                    break;
                }
                ByteArrayOutputStream results = new ByteArrayOutputStream();
                results.write(0);
                writeInt(results, raceId);
                results.write(0);
                results.write(_results.length);
                for (int i = 0; i < _results.length; i++) {
                    writeInt(results, i);
                    writeInt(results, _results[i]);
                }
                module.reply(command, results.toByteArray());
                break;
            case CMD_DIAG:
                byte[] pairs = diagnostics();
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(0);
                info.write(pairs.length / 8);
                info.write(0);
                info.write(pairs, 0, pairs.length);
                module.reply(command, info.toByteArray());
                break;
            default:                                                           // linked versions
                int[] f = finishUnitOn ? finish.version : new int[3];
                module.reply(command, bytes(0, 0, stage.version[0], stage.version[1], stage.version[2], 0, f[0], f[1], f[2], 0));
        }
    }

    /** Times the race in progress from the cars' runs, as the stage and finish beams see them. */
    private void finish() {
        boolean lane1 = raceLanes == 1 || raceLanes == 3, lane2 = raceLanes == 2 || raceLanes == 3;
        // Pro tree: the green comes 0.4 s after the ambers; sportsman tree: 0.5 s after the last one.
        double treeDelay = treeMode == 0 ? 0.4 : 0.5;
        int[] lane1Times = lane(lane1 ? _next1 : null, treeDelay, lane1DialInMs);
        int[] lane2Times = lane(lane2 ? _next2 : null, treeDelay, lane2DialInMs);
        int winner = 0;
        long best = Long.MAX_VALUE;
        int[][] lanes = {lane1Times, lane2Times};
        int[] dialIns = {lane1DialInMs, lane2DialInMs};
        for (int i = 0; i < 2; i++) {
            int[] t = lanes[i];
            if (t != null && t[2] == 0 && t[1] > 0) {
                // The first to the line on its own dial-in: reaction plus elapsed less the dial-in.
                long total = (long) t[0] + t[1] - dialIns[i] * 1000L;
                if (total < best) {
                    best = total;
                    winner = i + 1;
                }
            }
        }
        int[] none = {0, 0, 0, 0};
        lane1Times = lane1Times != null ? lane1Times : none;
        lane2Times = lane2Times != null ? lane2Times : none;
        _results = new int[] {lane1Times[0], lane2Times[0], lane1Times[1], lane2Times[1], lane1Times[2], lane2Times[2],
                winner, 0, lane1Times[3], lane2Times[3], raceLanes, stageMode, treeMode, startMs, preStageMs,
                handsFreeStageMs, handStageMs, raceMs, displayMs, lane1DialInMs, lane2DialInMs};
        racing = false;
        _next1 = _next2 = null;
    }

    /** {reaction µs, elapsed µs, disqualified, trap time µs} of one car, or null with no car. */
    private int[] lane(Run run, double treeDelay, int dialInMs) {
        if (run == null) {
            return null;
        }
        int reaction = (int) Math.round((treeDelay + run.startDelay) * 1e6);
        if (run.trackTime <= 0) {
            return new int[] {reaction, 0, run.startDelay < 0 ? 1 : 0, 0};
        }
        double t = run.trackTime;
        // From a standing start at even acceleration the car passes a point x feet down the track
        // at t * sqrt(x / trackFeet); the trap is timed over the last ten inches.
        double trap = t - t * Math.sqrt((trackFeet - TRAP_FEET) / trackFeet);
        boolean breakout = dialInMs > 0 && t * 1000 < dialInMs;
        boolean redLight = run.startDelay < 0;
        return new int[] {reaction, (int) Math.round(t * 1e6), redLight || breakout ? 1 : 0, (int) Math.round(trap * 1e6)};
    }

    /** The diagnostic key and value pairs (DtsStatusValuePairs order), 8 bytes each. */
    private byte[] diagnostics() {
        int finish = finishUnitOn ? 1 : 0;
        int[] values = {lane1Beams[0], lane2Beams[0], lane1Beams[1], lane2Beams[1],
                lane1Beams[2] * finish, lane2Beams[2] * finish, lane1Beams[3] * finish, lane2Beams[3] * finish,
                statusValue(11), racing ? 1 : 0, statusValue(14), statusValue(13),
                statusValue(19), statusValue(22), statusValue(21),
                stage.batteryAdc, laserAdc(stageLaserCelsius), statusValue(18), statusValue(20)};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int key = 0; key < values.length; key++) {
            writeInt(out, key);
            writeInt(out, values[key]);
        }
        return out.toByteArray();
    }

    /** The 8-bit reading of a laser's 10 kΩ NTC thermistor (beta 3380) against 10 kΩ at 3.3 V. */
    static int laserAdc(double celsius) {
        double ohms = 10000 * Math.exp(3380 * (1 / (celsius + 273.15) - 1 / 298.15));
        return (int) Math.round(256 * ohms / (ohms + 10000));
    }

    /** A reply that carries only a status, laid out as the app reads that command's reply. */
    private void failure(int command, int status) {
        byte s = (byte) status;
        module.reply(command, command == CMD_START ? bytes(0, 0, 0, 0, s) : command == CMD_DIAG ? bytes(s, 0, 0)
                : command == CMD_LINKED_VERSIONS ? bytes(0, s) : bytes(s));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static int s32(byte[] b, int at) {
        return (b[at] << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }
}
