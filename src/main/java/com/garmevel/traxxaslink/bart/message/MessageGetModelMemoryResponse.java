/*
 * Decodes a model-memory read reply into ModelData and exposes some of its fields through
 * accessors. setValuesForData reads in sequence from byte 4: section, status, model index and
 * active flag, a 9-byte GUID, five attribute bytes, two 10-byte drive-channel blocks, three 6-byte
 * auxiliary set-point blocks, then a 10-byte model number, a 10-byte revision and a 24-byte name,
 * ending at byte 104. isLocked and toggleLocked read and flip one bit of the attribute byte, so
 * they need a decoded reply first.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetModelMemoryResponse extends GarmevelMessage {
    public static final int PARM_MODEL_LOCKED = 1 << 2;
    public static final int PARM_PWM_DRIVE_CH_CNT = 2;
    public static final int PARM_MODEL_TYPE_SIZE = 10;
    public static final int PARM_MODEL_NAME_SIZE = 24;
    public static final int PARM_MODEL_ATTRIB_TRAINING_MODE = 1 << 0;
    public static final int PARM_MODEL_ATTRIB_NITRO_BRAKING = 1 << 1;
    public static final int PARM_PWM_AUX_CH_CNT = 3;

    int PARM_MODEL_ATTRIB_LEGACY_RX = 0x80;
    public int status;
    public int section;
    public int modelIndex;
    public boolean activeModel;
    public GarmevelMessage.ModelData modelData;
    public boolean legacyModel;
    public boolean bound;
    public com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType boardType;

    public MessageGetModelMemoryResponse() {
      this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_PARM_READ.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
      int index = 4;
      super.setValuesForData(data);

      // A shorter reply leaves modelData null, so the string accessors return null.
      if (data.length < 104)
        return;

      this.section = data[index++] & 0xFF;
      this.status = data[index++];
      this.modelIndex = data[index++] & 0xFF;
      this.activeModel = (data[index++] & 0xFF) > 0;
      this.modelData = new ModelData();

      byte guid[] = new byte[9];
      for (int i = 0; i < 9; i++)
        guid[i] = (byte) data[index++];
      // The GUID is lowercase hex, two digits per byte; e.g. bytes 0x0A and 0xFF give "0aff".
      this.modelData.guid = "";
      for (byte b : guid) {
        modelData.guid = String.format("%s%02x", modelData.guid, b);
      }

      this.modelData.attrib = data[index++] & 0xFF;
      this.modelData.strim_asgn = data[index++] & 0xFF;
      this.modelData.mfk_asgn = data[index++] & 0xFF;
      this.modelData.pwr_limiter_pct = data[index++] & 0xFF;
      this.modelData.ch_reversed = data[index++] & 0xFF;

      this.modelData.drive_ch = new ParmDriveChSettings[PARM_PWM_DRIVE_CH_CNT];
      for (int i = 0; i < PARM_PWM_DRIVE_CH_CNT; i++) {
        ParmDriveChSettings dcs = new ParmDriveChSettings();
        // Trim and subtrim stay signed, while scale and expo are masked to 0 to 255.
        dcs.trim_pwm = data[index++];
        dcs.subtrim_pwn = data[index++];
        dcs.scale_pct = data[index++] & 0xFF;
        dcs.expo_pct = data[index++] & 0xFF;

        dcs.endpts_pwm = new ParmChSetPts();

        // Each set point is a big-endian 16-bit value read high byte first; e.g. bytes 0x05 and
        // 0xDC give 1500.
        dcs.endpts_pwm.lo = ((data[index++] << 8) & 0xFF00) | (data[index++] & 0xFF);
        dcs.endpts_pwm.hi = ((data[index++] << 8) & 0xFF00) | (data[index++] & 0xFF);
        dcs.endpts_pwm.mid = ((data[index++] << 8) & 0xFF00) | (data[index++] & 0xFF);

        this.modelData.drive_ch[i] = dcs;
      }

      this.modelData.aux_ch = new ParmChSetPts[PARM_PWM_AUX_CH_CNT];
      for (int i = 0; i < PARM_PWM_AUX_CH_CNT; i++) {
        ParmChSetPts cpts = new ParmChSetPts();

        cpts.lo = ((data[index++] << 8) & 0xFF00) | (data[index++] & 0xFF);
        cpts.hi = ((data[index++] << 8) & 0xFF00) | (data[index++] & 0xFF);
        cpts.mid = ((data[index++] << 8) & 0xFF00) | (data[index++] & 0xFF);

        this.modelData.aux_ch[i] = cpts;
      }

      this.modelData.model_type = new ParmTrxModelType();
      byte model_num[] = new byte[PARM_MODEL_TYPE_SIZE];
      byte revision[] = new byte[PARM_MODEL_TYPE_SIZE];
      for (int i = 0; i < PARM_MODEL_TYPE_SIZE; i++) {
        model_num[i] = (byte) data[index++];
      }

      for (int i = 0; i < PARM_MODEL_TYPE_SIZE; i++) {
        revision[i] = (byte) data[index++];
      }

      this.modelData.model_type.model_num = "";
      // Strings stop at the first zero byte and drop bytes outside printable ASCII 32 to 126, so a
      // byte of 0xFF is never copied.
      for (int i = 0; i < PARM_MODEL_TYPE_SIZE; i++) {
        if (0 == model_num[i])
          break;
        if (model_num[i] >= 32 && model_num[i] <= 126) {
          this.modelData.model_type.model_num = String.format("%s%c", this.modelData.model_type.model_num,
              (char) model_num[i]);
        }
      }

      this.modelData.model_type.revision = "";
      for (int i = 0; i < PARM_MODEL_TYPE_SIZE; i++) {
        if (0 == revision[i])
          break;
        if (revision[i] >= 32 && revision[i] <= 126) {
          this.modelData.model_type.revision = String.format("%s%c", this.modelData.model_type.revision,
              (char) revision[i]);
        }
      }

      byte mdl_name[] = new byte[PARM_MODEL_NAME_SIZE];
      for (int i = 0; i < PARM_MODEL_NAME_SIZE; i++)
        mdl_name[i] = (byte) data[index++];

      this.modelData.name = "";
      for (int i = 0; i < PARM_MODEL_NAME_SIZE; i++) {
        if (0 == mdl_name[i])
          break;

        if (mdl_name[i] >= 32 && mdl_name[i] <= 126)
          this.modelData.name = String.format("%s%c", this.modelData.name, (char) mdl_name[i]);
      }

      // bound is true when any revision byte is neither 0 nor 0xFF; a revision made only of those
      // two values reads as unbound.
      this.bound = false;
      for (int i = 0; i < PARM_MODEL_TYPE_SIZE; i++) {
        if (revision[i] != 0 && revision[i] != -1) { // 0xFF
          this.bound = true;
          break;
        }
      }
    }

    public String guid() {
      if (this.modelData == null) {
        return null;
      }
      return this.modelData.guid;
    }

    public String modelNumber() {
      if (this.modelData == null) {
        return null;
      }
      return this.modelData.model_type.model_num;
    }

    public String modelVersion() {
      if (this.modelData == null) {
        return null;
      }
      return this.modelData.model_type.revision;
    }

    public String modelName() {
      if (this.modelData == null) {
        return null;
      }
      return this.modelData.name;
    }

    /**
     * PARM_MODEL_LOCKED is bit 2 (value 4); e.g. attrib 0x05 reads as locked.
     */
    public boolean isLocked() {
      return (0 != (this.modelData.attrib & PARM_MODEL_LOCKED));
    }

    /**
     * Changes only this object's attrib; e.g. 0x05 becomes 0x01 and back again.
     */
    public void toggleLocked() {
      this.modelData.attrib ^= PARM_MODEL_LOCKED;
    }
  };
