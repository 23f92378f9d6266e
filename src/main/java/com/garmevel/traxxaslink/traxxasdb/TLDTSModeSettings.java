/*
 * Factory and query helpers for the mode-settings entity. Most of them work through the shared
 * object context, but the default template is read from the default context. sharedConfiguration
 * copies that template into the shared context. The two create methods insert a fresh row stamped
 * with a GUID, a creation time in seconds and visibleFile set false. The list queries return null
 * rather than an empty array when nothing matches, and configurationForGUID looks up one row by
 * its guid.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLDTSModeSettings;

import java.util.ArrayList;
import java.util.UUID;

public class TLDTSModeSettings extends _TLDTSModeSettings {
    public TLDTSModeSettings(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    /**
     * The object comes from the default context, not the shared one, unlike every other method
     * here.
     */
    public static TLDTSModeSettings defaultConfiguration() {
        return (TLDTSModeSettings) ManagedObjectContext.defaultContext.fetchEntity("TLDTSModeSettings");
    }

    /**
     * Clones the default-context template into the shared context, and yields null when no
     * template row exists.
     */
    public static TLDTSModeSettings sharedConfiguration() {
        TLDTSModeSettings defaultSettings = (TLDTSModeSettings) ManagedObjectContext.defaultContext.fetchEntity("TLDTSModeSettings");
        if (defaultSettings != null) {
            return (TLDTSModeSettings) ManagedObjectContext.sharedContext.cloneObject(defaultSettings);
        }
        return null;
    }

    /**
     * The caller supplies the guid and the name is left null. The created stamp is epoch
     * milliseconds divided by 1000 as a float, that is, seconds.
     */
    public static TLDTSModeSettings createConfigurationWithGUID(String guid) {
        TLDTSModeSettings newSettings = (TLDTSModeSettings) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLDTSModeSettings");
        if (newSettings != null) {
            newSettings.set_guid(guid);
            newSettings.set_name(null);
            newSettings.set_created(System.currentTimeMillis() / 1000.0F);
            newSettings.set_visibleFile(false);
        }
        return newSettings;
    }

    /**
     * Same as the GUID variant, but it generates a random UUID string and stores the given name.
     */
    public static TLDTSModeSettings createConfigurationWithName(String name) {
        TLDTSModeSettings newSettings = (TLDTSModeSettings) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLDTSModeSettings");
        if (newSettings != null) {
            newSettings.set_guid(UUID.randomUUID().toString());
            newSettings.set_name(name);
            newSettings.set_created(System.currentTimeMillis() / 1000.0F);
            newSettings.set_visibleFile(false);
        }
        return newSettings;
    }

    /**
     * Ordered oldest first by created. An empty or missing fetch gives null, so callers must check
     * for null before iterating.
     */
    public static TLDTSModeSettings[] allConfigurations() {
        Sort sort = new Sort("created", Sort.SortOrder.ASCENDING);
        ManagedObject[] mos = ManagedObjectContext.sharedContext.fetchEntities("TLDTSModeSettings", new Sort[]{sort});
        if (mos == null || mos.length == 0) {
            return null;
        }
        ArrayList<TLDTSModeSettings> settings = new ArrayList<TLDTSModeSettings>(mos.length);
        for (ManagedObject mo : mos) {
            settings.add((TLDTSModeSettings) mo);
        }
        return settings.toArray(new TLDTSModeSettings[settings.size()]);
    }

    /**
     * Only rows with visibleFile true, sorted by name. Both create methods start with visibleFile
     * false, so a new configuration is left out until that flag is set true.
     */
    public static TLDTSModeSettings[] allFiledConfigurations() {
        Predicate visiblePredicate = new Predicate("visibleFile", Predicate.Condition.EQUAL, true);
        Sort sort = new Sort("name", Sort.SortOrder.ASCENDING);
        ManagedObject[] mos = ManagedObjectContext.sharedContext.fetchEntities("TLDTSModeSettings", new Predicate[]{visiblePredicate}, new Sort[]{sort});
        if (mos == null || mos.length == 0) {
            return null;
        }
        ArrayList<TLDTSModeSettings> settings = new ArrayList<TLDTSModeSettings>(mos.length);
        for (ManagedObject mo : mos) {
            settings.add((TLDTSModeSettings) mo);
        }
        return settings.toArray(new TLDTSModeSettings[settings.size()]);
    }

    public static TLDTSModeSettings configurationForGUID(String guid) {
        Predicate guidPredicate = new Predicate("guid", Predicate.Condition.EQUAL, guid);
        return (TLDTSModeSettings) ManagedObjectContext.sharedContext.fetchEntity("TLDTSModeSettings", new Predicate[]{guidPredicate});
    }
}
