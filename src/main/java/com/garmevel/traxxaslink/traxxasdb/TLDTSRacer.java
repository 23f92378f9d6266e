/*
 * Creates and looks up racer rows in the shared object context, and stores each racer's avatar as
 * a JPEG file named after its MD5 hash. createRacerWithName runs the avatar through
 * getDigestForAvatarBitmap, which writes the file and returns the raw digest. That digest is kept
 * as the racer's image, so the file name can be rebuilt from the stored bytes. The local racer's
 * guid is kept in shared preferences under kKey_Racer_LocalRacerIdentifier; createLocalRacer sets
 * it, and createTestRacers needs it to exist first.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.generated._TLDTSRacer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

public class TLDTSRacer extends _TLDTSRacer {
    public TLDTSRacer(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    /**
     * Compresses the bitmap as JPEG at quality 75, hashes those bytes with MD5 and formats the 16
     * digest bytes as 32 lowercase hex characters, two per byte. For example, a byte of 0x0a gives
     * "0a" and -1 gives "ff".
     */
    public static byte[] getDigestForAvatarBitmap(Bitmap src) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // If MD5 is unavailable, the hex string stays empty, no file is written and null is
        // returned.
        byte[] digestData = null;
        String digestAsString = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digestData = digest.digest(imageBytes);
            for (byte digestDataByte : digestData) {
                digestAsString = String.format("%s%02x", digestAsString, digestDataByte);
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        if (!digestAsString.isEmpty()) {
            // The file lands in the app's private files directory as <hex>.avatar. Identical
            // images hash the same, so they map to one file, which is simply rewritten.
            String path = MainViewModel.instance.getApplication().getFilesDir().getAbsolutePath() + "/" + String.format("%s.avatar", digestAsString);
            FileOutputStream fileOS = null;
            try {
                fileOS = new FileOutputStream(path);
                fileOS.write(imageBytes, 0, imageBytes.length);
                fileOS.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileOS != null) {
                    try {
                        fileOS.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns the raw digest bytes, not the hex string.
        return digestData;
    }

    /**
     * Returns null only when insertion fails. The avatar is hashed and saved before any field is
     * set.
     */
    public static TLDTSRacer createRacerWithName(String name, String creatorGuid, Bitmap avatar) {
        TLDTSRacer racer = (TLDTSRacer) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLDTSRacer");
        if (racer == null) {
            return null;
        }
        byte[] avatarDigest = getDigestForAvatarBitmap(avatar);
        String identifier = UUID.randomUUID().toString();
        racer.set_guid(identifier);
        racer.set_name(name);
        // With no creator given, the racer is recorded as its own creator, which createLocalRacer
        // uses to recognise a self-created racer.
        if (creatorGuid != null && !creatorGuid.isEmpty()) {
            racer.set_creatorGuid(creatorGuid);
        } else {
            racer.set_creatorGuid(identifier);
        }
        racer.set_created(System.currentTimeMillis() / 1000.0F);
        racer.set_modified(System.currentTimeMillis() / 1000.0F);
        racer.set_image(avatarDigest);
        return racer;
    }

    public static TLDTSRacer findRacerWithGuid(String guid) {
        // A null or empty guid returns null without querying.
        if (guid == null || guid.isEmpty()) {
            return null;
        }
        Predicate guidPredicate = new Predicate("guid", Predicate.Condition.EQUAL, guid);
        return (TLDTSRacer) ManagedObjectContext.sharedContext.fetchEntity("TLDTSRacer", new Predicate[]{guidPredicate});
    }

    public static TLDTSRacer findRacerWithName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Predicate namePredicate = new Predicate("name", Predicate.Condition.EQUAL, name);
        return (TLDTSRacer) ManagedObjectContext.sharedContext.fetchEntity("TLDTSRacer", new Predicate[]{namePredicate});
    }

    /**
     * Leaves out rows whose name is the literal "[deleted]" and orders the rest by name.
     */
    public static TLDTSRacer[] allRacers() {
        Predicate deletedPredicate = new Predicate("name", Predicate.Condition.NOT_EQUAL, "[deleted]");
        Sort nameSort = new Sort("name", Sort.SortOrder.ASCENDING);
        ManagedObject[] mos = ManagedObjectContext.sharedContext.fetchEntities("TLDTSRacer", new Predicate[]{deletedPredicate}, new Sort[]{nameSort});
        ArrayList<TLDTSRacer> racers = new ArrayList<TLDTSRacer>(mos.length);
        for (ManagedObject mo : mos) {
            racers.add((TLDTSRacer) mo);
        }
        return racers.toArray(new TLDTSRacer[racers.size()]);
    }

    /**
     * Seeds a fixed list of sample racers owned by the local racer, and does nothing until a local
     * racer guid is stored.
     */
    public static void createTestRacers() {
        String localRacerGuid = MainViewModel.instance.sharedSettings.getString("kKey_Racer_LocalRacerIdentifier", null);
        if (localRacerGuid == null || localRacerGuid.isEmpty()) {
            return;
        }
        // The final name in the list is created last, so finding it is taken to mean an earlier
        // run already added all of them.
        TLDTSRacer elvis = findRacerWithName("Elvis");
        if (elvis != null) {
            /* Test users are already created. */
            return;
        }
        // One decoded bitmap serves every racer, and each avatar hashes the same, so all share one
        // .avatar file.
        Bitmap avatar = BitmapFactory.decodeResource(MainViewModel.instance.getApplication().getResources(), R.drawable.dts_racer_avatar);
        ArrayList<String> names = new ArrayList<String>();
        names.add("Greg");
        names.add("Sean");
        names.add("Paul");
        names.add("Phil");
        names.add("George");
        names.add("Gene");
        names.add("Sally");
        names.add("Aaron");
        names.add("Ringo");
        names.add("Stan");
        names.add("Ralph");
        names.add("Troy");
        names.add("Bryan");
        names.add("Art");
        names.add("Martin");
        names.add("Ken");
        names.add("Marcus");
        names.add("Lane");
        names.add("Jay");
        names.add("Keith");
        names.add("Toby");
        names.add("Lisa");
        names.add("Tina");
        names.add("Pat");
        names.add("Bill");
        names.add("Steve");
        names.add("Jerry");
        names.add("Don");
        names.add("Jim");
        names.add("Howard");
        names.add("Red");
        names.add("Elvis");
        for (String name : names) {
            createRacerWithName(name, localRacerGuid, avatar);
        }
    }

    /**
     * Returns the local racer, creating it the first time. With no stored guid it makes a racer
     * named "You"; a null creator makes that racer its own creator, so its guid is saved to
     * preferences with apply, which writes asynchronously.
     */
    public static TLDTSRacer createLocalRacer() {
        String localRacerGuid = MainViewModel.instance.sharedSettings.getString("kKey_Racer_LocalRacerIdentifier", null);
        if (localRacerGuid == null) {
            Resources res = MainViewModel.instance.getApplication().getResources();
            Bitmap defaultAvatar = BitmapFactory.decodeResource(res, R.drawable.dts_racer_avatar);
            TLDTSRacer racer = createRacerWithName("You", null, defaultAvatar);
            if (racer != null) {
                String identifier = racer.get_guid();
                String creatorGuid = racer.get_creatorGuid();
                if (creatorGuid.equalsIgnoreCase(identifier)) {
                    SharedPreferences.Editor settings = MainViewModel.instance.sharedSettings.edit();
                    settings.putString("kKey_Racer_LocalRacerIdentifier", creatorGuid);
                    settings.apply();
                }
            }
            return racer;
        } else {
            // Any stored value, even an empty one, goes to findRacerWithGuid, which returns null
            // for an empty guid.
            return findRacerWithGuid(localRacerGuid);
        }
    }
}
