/*
 * Parses a reply carrying two three-part versions, stage and finish, after a signed status at
 * index 5; a negative status returns early and leaves both versions null.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.Version;

public class MessageDTSGetLinkedVersionsResponse extends GarmevelMessage {

    public Version stageVersion;
    public Version finishVersion;
    public int status;

    public MessageDTSGetLinkedVersionsResponse() {
        commandCode = CommandCode.TRX_CMD_GET_LINKED_VERSIONS.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {

        super.setValuesForData(data);

        int curr = 0;
        curr += 4;

        curr += 1; // skip the byte before the status
        this.status = data[curr++];
        if(this.status < 0){
            return;
        }

        // Stage fills indexes 6 to 8 and finish fills 10 to 12, each followed by a skipped byte;
        // masking with 0xFF keeps the parts unsigned, so 0xC8 gives 200, not -56.
        byte stageMajor = data[curr++];
        byte stageMinor = data[curr++];
        byte stageBuild = data[curr++];
        curr += 1;
        byte finishMajor = data[curr++];
        byte finishMinor = data[curr++];
        byte finishBuild = data[curr++];
        curr += 1;
        this.stageVersion = new Version(stageMajor & 0xFF, stageMinor & 0xFF, stageBuild & 0xFF);
        this.finishVersion = new Version(finishMajor & 0xFF, finishMinor & 0xFF, finishBuild & 0xFF);
    }
}
