/*
 * Holds drive effect setting entities, with two separately cached arrays of all stored settings, a
 * lookup by entityId and a method that sends a new value to the hardware. updateHardwareSetting
 * finds the TLDriveEffect for an enum through that class's cache. The effect then turns the real
 * value into its first setting, which is wrapped in a set-value request for the shared link.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueRequest;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.generated._TLDriveEffectSetting;

import java.util.ArrayList;
import java.util.List;

public class TLDriveEffectSetting extends _TLDriveEffectSetting {
	/**
	 * Seven drive effects listed in a fixed order.
	 */
	public static final GarmevelMessage.DriveEffect[] activeEffects = {
			GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY,
			GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO,
			GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO,
			GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT,
			GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT,
			GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM,
			GarmevelMessage.DriveEffect.TRX_DRVEFF_CRUISE_CONTROL
	};

	/**
	 * Each cache is filled on the first call of its accessor and is public. The two run the same
	 * query but are kept apart, and this class never clears either of them.
	 */
	public static TLDriveEffectSetting[] effectSettingsCache = null;
	public static TLDriveEffectSetting[] defaultEffectSettingsCache = null;

	public TLDriveEffectSetting(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * Returns the cached array once it is filled. Otherwise it fetches every setting with a
	 * non-null entityId from the default context, casts each one and caches the result.
	 */
	public static TLDriveEffectSetting[] allDefaultEffectSettings() {
		if (TLDriveEffectSetting.defaultEffectSettingsCache != null)
			return TLDriveEffectSetting.defaultEffectSettingsCache;

		Predicate notNullPredicate = new Predicate("entityId", Predicate.Condition.NOT_EQUAL, null);
		ManagedObject[] dbDriveEffectSettings = ManagedObjectContext.defaultContext.fetchEntities("TLDriveEffectSetting", new Predicate[]{notNullPredicate});
		List<TLDriveEffectSetting> driveEffectSettings = new ArrayList<>(dbDriveEffectSettings.length);
		for (ManagedObject mngObj : dbDriveEffectSettings) {
			driveEffectSettings.add((TLDriveEffectSetting) mngObj);
		}
		TLDriveEffectSetting.defaultEffectSettingsCache = driveEffectSettings.toArray(new TLDriveEffectSetting[driveEffectSettings.size()]);

		return TLDriveEffectSetting.defaultEffectSettingsCache;
	}

	/**
	 * Same query and cast as allDefaultEffectSettings, but the result is stored in
	 * effectSettingsCache.
	 */
	public static TLDriveEffectSetting[] AllEffectSettings() {
		if (TLDriveEffectSetting.effectSettingsCache != null)
			return TLDriveEffectSetting.effectSettingsCache;

		Predicate notNullPredicate = new Predicate("entityId", Predicate.Condition.NOT_EQUAL, null);
		ManagedObject[] dbEffectSettings = ManagedObjectContext.defaultContext.fetchEntities("TLDriveEffectSetting", new Predicate[]{notNullPredicate});
		List<TLDriveEffectSetting> effectSettings = new ArrayList<>(dbEffectSettings.length);
		for (ManagedObject mngObj : dbEffectSettings) {
			effectSettings.add((TLDriveEffectSetting) mngObj);
		}
		TLDriveEffectSetting.effectSettingsCache = effectSettings.toArray(new TLDriveEffectSetting[effectSettings.size()]);

		return TLDriveEffectSetting.effectSettingsCache;
	}

	/**
	 * Fetches the single setting whose entityId equals the argument from the default context and
	 * returns whatever fetchEntity gives back.
	 */
	public static TLDriveEffectSetting objectWithEntityId(int entityId) {
		Predicate predicate = new Predicate("entityId", Predicate.Condition.EQUAL, entityId);
		TLDriveEffectSetting mo = (TLDriveEffectSetting)ManagedObjectContext.defaultContext.fetchEntity("TLDriveEffectSetting", new Predicate[]{predicate});
		return mo;
	}

	/**
	 * Works on the setting of the effect found by driveEffectId, not necessarily on this object.
	 * It returns false for a null id, an unknown effect or an effect without a setting. It returns
	 * true once the request is built, even when no link exists to send it, so true does not
	 * confirm delivery.
	 */
	public boolean updateHardwareSetting(GarmevelMessage.DriveEffect driveEffectId, float realValue, boolean persistent) {
		if (driveEffectId == null)
			return false;

		TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(driveEffectId);
		if (driveEffect == null)
			return false;

		TLDriveEffectSetting effectSetting = driveEffect.settingWithRealValue(realValue);
		if (effectSetting == null)
			return false;

		MessageDriveEffectSetValueRequest requestMessage = new MessageDriveEffectSetValueRequest(effectSetting, persistent);
		if (MainViewModel.i != null && MainViewModel.i.link != null) {
			MainViewModel.i.link.sendMessage(requestMessage);
		}
		return true;
	}

	public GarmevelMessage.DriveEffect getDriveEffectId() {
		int eId = this.get_entityId();
		// entityId is used as an index into the enum's values(), so a negative or too-large id
		// throws ArrayIndexOutOfBoundsException.
		return GarmevelMessage.DriveEffect.values()[eId];
	}
}
