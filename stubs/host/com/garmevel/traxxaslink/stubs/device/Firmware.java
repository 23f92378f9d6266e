/*
 * Stand-in part (see LinkModule): firmware updates of the transmitter (node 6) and the receiver
 * (node 5) over the network datagrams the app's updater sends them: an upgrade request 0x13 with
 * the image's first bytes, answered 0x14 [status], then write requests 0x15 [last][data], each
 * answered 0x16 [status] with its transaction id. A main-app image of the board's own type is
 * taken (status 1): the board resets into its downloader (app version 0.0.0; the transmitter
 * reports mode 1), which stores the blocks after the image's 128-byte header; a block sent again
 * under the same transaction is answered again, not stored twice. After the last block the board
 * runs the new app: the version in the header it received, mode 0. Any other image is refused
 * (status 0); a write with no update running gets no answer.
 */
package com.garmevel.traxxaslink.stubs.device;

final class Firmware {
    private boolean loading;
    /** Transaction id of the last block stored. */
    private int lastBlock = -1;

    private Firmware() {}

    static void install(LinkModule m) {
        for (int node : new int[] {6, 5}) {
            Firmware update = new Firmware();
            m.onDatagram(node, 0x13, (module, d) -> update.upgrade(module, node == 6 ? module.tx : module.rx, d));
            m.onDatagram(node, 0x15, (module, d) -> update.write(module, node == 6 ? module.tx : module.rx, d));
        }
    }

    private void upgrade(LinkModule m, Board board, LinkModule.Datagram d) {
        if (board == null) {
            return;
        }
        byte[] header = d.payload;
        boolean taken = header.length >= 5 && (header[0] & 0xFF) == board.type && header[1] == 1;
        if (taken) {
            loading = true;
            lastBlock = -1;
            board.version = new int[] {0, 0, 0};
            if (board == m.tx) {
                m.mode = 1;
            }
            board.firmware.reset();
            board.firmware.write(header, 0, header.length);
            board.firmware.write(new byte[128 - header.length], 0, 128 - header.length);
        }
        m.sendDatagram(d.destNode, d.sourceNode, 0x14, d.transactionId, (byte) (taken ? 1 : 0));
    }

    private void write(LinkModule m, Board board, LinkModule.Datagram d) {
        if (board == null || d.payload.length < 1 || (!loading && d.transactionId != lastBlock)) {
            return;
        }
        if (d.transactionId != lastBlock) {
            lastBlock = d.transactionId;
            board.firmware.write(d.payload, 1, d.payload.length - 1);
            if (d.payload[0] == 1) {
                byte[] image = board.firmware.toByteArray();
                board.version = new int[] {image[2] & 0xFF, image[3] & 0xFF, image[4] & 0xFF};
                if (board == m.tx) {
                    m.mode = 0;
                }
                loading = false;
            }
        }
        m.sendDatagram(d.destNode, d.sourceNode, 0x16, d.transactionId, (byte) 1);
    }
}
