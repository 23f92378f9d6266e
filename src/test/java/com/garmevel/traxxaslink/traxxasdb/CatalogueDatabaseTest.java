/*
 * Checks that the bundled catalogue opens through the app's own database classes and that commits
 * from the shared context reach the database. Each test first clears whatever static contexts an
 * earlier test left, then builds a MainViewModel: openContexts reads
 * ManagedObjectContext.databaseHelper, which closeContexts set to null, so the view model's
 * construction has to supply it. Both contexts are then opened as the app's start does. Writes are
 * committed, awaited on the context's commit executor, and read back only after a close and
 * reopen.
 */
package com.garmevel.traxxaslink.traxxasdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garmevel.traxxaslink.MainViewModel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The catalogue asset (src/main/sql/default.sql) opened through the app's own database classes. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueDatabaseTest {

    @Test
    public void catalogueOpensAndAVehicleSavedInTheSharedContextSurvivesReopening() throws Exception {
        // The contexts are static and outlive a test in the same JVM, so without this the new view
        // model would meet a helper still open from an earlier test.
        closeContexts(); // an earlier test's start leaves its databases open
        new MainViewModel(RuntimeEnvironment.getApplication());
        openContexts();

        TLVehicleModel model = TLVehicleModel.defaultModelWithModelVersion("5309100001");
        assertNotNull("the built-in default model version", model);
        assertEquals("Street Truck", model.get_name());

        // What Link.initialize does on a first start: a vehicle of the default model in the shared context
        TLVehicle vehicle = TLVehicle.createVehicleWithModelVersion("5309100001");
        String uniqueId = vehicle.get_unique_id();
        ManagedObjectContext.sharedContext.commitChanges();
        // commitChanges hands the write to the context's executorService, so the close below must
        // wait for it.
        awaitCommits(ManagedObjectContext.sharedContext);

        // Closing and reopening drops the objects held in memory, so the lookup below has to find
        // the vehicle in the database.
        closeContexts();
        openContexts();

        TLVehicle reread = TLVehicle.vehicleWithUniqueIdentifier(uniqueId);
        assertNotNull(reread);
        assertEquals("Street Truck", reread.get_name());
        assertEquals("5309100001", reread.get_model().get_version());
        // These asserts check that the vehicle's relations, not only its own columns, are restored
        // on the reread.
        assertEquals("Gauge Cluster Dashboard", reread.get_selectedDashboard().get_name());
        assertEquals(4, reread.get_selectedDashboard().get_gauges().length);
        // Migrations and commits report their SQL errors through Crashlytics: none may have failed
        List<String> failures = ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .filter(item -> item.throwable != null).map(item -> item.throwable.toString()).collect(Collectors.toList());
        // Only entries that carry a throwable count, so ordinary logging under that tag does not
        // fail the test.
        assertEquals(List.of(), failures);
    }

    @Test
    public void aWriteThatFailsLeavesTheOtherEditsOfItsCommitPendingUntilTheNextOne() throws Exception {
        closeContexts();
        new MainViewModel(RuntimeEnvironment.getApplication());
        openContexts();
        ManagedObjectContext context = ManagedObjectContext.sharedContext;
        TLDashboardRecording recording = (TLDashboardRecording) context.insertNewObjectForEntityName("TLDashboardRecording");
        recording.set_recordingName("Recording 1");
        context.commitChanges();
        awaitCommits(context);

        // A renamed recording commits together with a new one whose write fails.
        recording.set_recordingName("Practice");
        TLDashboardRecording refused = (TLDashboardRecording) context.insertNewObjectForEntityName("TLDashboardRecording");
        refused.set_recordingName("Refused");
        // The trigger's condition matches only the new recording's name, so in this commit only
        // that insert is aborted and the rename meets no trigger.
        context.database.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON TLDashboardRecording WHEN NEW.recordingName = 'Refused' BEGIN SELECT RAISE(ABORT, 'refused'); END;");
        context.commitChanges();
        awaitCommits(context);
        context.database.execSQL("DROP TRIGGER refuse");
        // This commit adds no edit of its own; the asserts after the reopen expect it to write
        // both the rename and the refused insert that the failed commit left pending.
        context.commitChanges();
        awaitCommits(context);

        closeContexts();
        openContexts();
        assertNotNull(TLDashboardRecording.recordingFromName("Practice"));
        assertNotNull(TLDashboardRecording.recordingFromName("Refused"));
    }

    /** The same steps as MainViewModel.postLaunch. */
    private static void openContexts() {
        ManagedObjectContext.defaultContext = new ManagedObjectContext();
        ManagedObjectContext.sharedContext = new ManagedObjectContext();
        ManagedObjectContext.defaultContext.database = ManagedObjectContext.databaseHelper.getDefaultDatabase();
        ManagedObjectContext.defaultContext.initialize();
        ManagedObjectContext.sharedContext.database = ManagedObjectContext.databaseHelper.getSharedDatabase();
        ManagedObjectContext.sharedContext.initialize();
    }

    /**
     * Submits an empty task behind the commits already queued on the context's executorService and
     * blocks on its future until it has run.
     */
    private static void awaitCommits(ManagedObjectContext context) throws Exception {
        Field field = ManagedObjectContext.class.getDeclaredField("executorService");
        field.setAccessible(true);
        ((ExecutorService) field.get(context)).submit(() -> { }).get();
    }

    /**
     * Also called at the start of each test. It closes the helper and clears all three static
     * references, so the next MainViewModel and openContexts start from a fresh helper.
     */
    @After
    public void closeContexts() {
        if (ManagedObjectContext.databaseHelper != null) {
            ManagedObjectContext.databaseHelper.close();
        }
        ManagedObjectContext.databaseHelper = null;
        ManagedObjectContext.defaultContext = null;
        ManagedObjectContext.sharedContext = null;
    }
}
