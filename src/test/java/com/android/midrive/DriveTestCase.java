/*
 * Base class for the app's Robolectric tests. Before each test it drops the singletons left over
 * from earlier tests, points the app at a new DriveServer through the midrive.server system
 * property and creates the provider. After each test it stops the service if the UI bound it, and
 * then the server. Subclasses call signIn and setNetwork to set up the device, serviceManager or
 * service to reach the bound service, and pump or waitFor to move the app's queued work along.
 */
package com.android.midrive;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.midrive.api.ServiceCaller;
import com.android.midrive.model.PasteFileHelper;
import com.android.midrive.provider.file.MiFolder;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.ServiceManager;
import com.android.midrive.service.aidl.IFileInfoService;
import com.android.midrive.service.impl.FileInfoService;

import com.xiaomi.drivesdk.MiDriveMaster;

import de.greenrobot.event.EventBus;

import drive.server.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: a replacement drive server on a free port that every request is
 * pointed at, a signed-in account in Robolectric's AccountManager, and the app as Robolectric
 * starts it from the manifest, on a device whose external storage is mounted. pump() hands the
 * service the intents that startService queued, as Android would; after each test the service is
 * stopped if it was bound.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriveTestCase {
    /**
     * The same number twice: as text for AccountManager, and as a long for the SDK calls that take
     * a user id.
     */
    protected static final String ACCOUNT_NAME = "10001";
    protected static final long USER_ID = 10001L;
    protected static final String ACCOUNT_TYPE = "com.xiaomi";

    /**
     * A new folder for each test: the server's storage and every localFile live under it, so no
     * test sees another test's files.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** The app, as Robolectric made it for this test. */
    protected Context mContext;
    /** The app's content resolver. */
    protected ContentResolver mResolver;
    protected DriveServer mServer;
    protected Account mAccount;

    /**
     * Robolectric gives every test a new Application and databases while statics live on, so the
     * singletons that hold the old ones are dropped first, as in a new process: the SDK (whose
     * Request.init reads this test's AccountManager), the provider's folder map, the store
     * root, the paste list, the service caller's ServiceManager and the event bus (whose
     * subscribers would be earlier tests' screens).
     */
    @Before
    public void startServer() throws Exception {
        // Each call nulls a private static by name through reflection, so renaming any of these
        // fields makes every test fail in setup with NoSuchFieldException.
        clearStatic(MiDriveMaster.class, "sInstance");
        clearStatic(MiFolder.class, "sMap");
        clearStatic(ConfigFactory.class, "sConfig");
        clearStatic(PasteFileHelper.class, "sInstance");
        clearStatic(ServiceCaller.class, "mServiceManager");
        clearStatic(EventBus.class, "defaultInstance");
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // A device has its storage mounted; Robolectric's default is "removed".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServer = DriveServer.start(0, mTemp.newFolder("server"));
        // Set before any activity or service is started by the test, so the first request the app
        // makes already goes to this test's server.
        System.setProperty("midrive.server", mServer.getBaseUrl());
        // Android installs a process's providers on its main thread at start; Robolectric makes
        // them on first use, so the provider is made here before any thread of the app needs it.
        mResolver.acquireContentProviderClient("com.android.midrive.provider").close();
    }

    /**
     * Stops the service as Android does, if this test bound it, so that its loopers and transfer
     * threads do not work on the next test's database (Robolectric keeps one process for the
     * whole class); then the server.
     */
    @After
    public void stopServer() throws Exception {
        // The finally block clears the property and stops the server even when onDestroy throws,
        // so a failing service does not leave a server running into the next test.
        try {
            if (serviceBound()) {
                service().onDestroy();
            }
        } finally {
            System.clearProperty("midrive.server");
            mServer.stop();
        }
    }

    private static void clearStatic(Class<?> clazz, String name) throws Exception {
        // The first null is the receiver, which a static field ignores; the second null is the new
        // value.
        field(clazz, name).set(null, null);
    }

    /** The declared field, made accessible. */
    private static Field field(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Whether the UI process's ServiceManager has connected to MiDriveService, read without
     * waiting: tests that never let the bind happen (the main looper never ran) are not made to.
     */
    private static boolean serviceBound() throws Exception {
        // Both fields are read by reflection, so the check runs no looper; a null manager or a
        // null mIServiceManager both count as not bound.
        Object manager = field(MiDriveApplication.class, "mServiceManager")
                .get(MiDriveApplication.getInstance());
        return manager != null
                && field(ServiceManager.class, "mIServiceManager").get(manager) != null;
    }

    /** Puts the sign-in account with its "micloud" token into AccountManager. */
    protected Account signIn() {
        mAccount = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(mContext);
        // The shadow stores the account directly, with no authenticator; setAuthToken then stores
        // "token-10001" under the token type micloud.
        shadowOf(am).addAccount(mAccount);
        am.setAuthToken(mAccount, "micloud", "token-" + ACCOUNT_NAME);
        return mAccount;
    }

    /** Connects a network of the given ConnectivityManager type, or none if the type is < 0. */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so getActiveNetworkInfo returns null; any
        // other type, e.g. TYPE_WIFI, gives a connected, available network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A new local file holding data, in a folder of its own so that names may repeat. */
    protected File localFile(String name, byte[] data) throws Exception {
        // newFolder makes a new, uniquely named folder on each call, so two files named a.png can
        // exist at once.
        File file = new File(mTemp.newFolder(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** A new local file whose content is its name, for uploading to the server. */
    protected File localFile(String name) throws Exception {
        return localFile(name, name.getBytes("UTF-8"));
    }

    /** The UI process's ServiceManager, once the bind to MiDriveService has connected. */
    protected ServiceManager serviceManager() throws InterruptedException {
        // Runs everything queued on the main looper, where the bind's connection is delivered,
        // before the manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        return MiDriveApplication.getInstance().getSyncServiceManager();
    }

    protected MiDriveService service() throws InterruptedException {
        // The cast holds only because the file-info binder is the in-process FileInfoService; its
        // mService field is the running MiDriveService.
        return ((FileInfoService) serviceManager().getService(IFileInfoService.class).asBinder())
                .mService;
    }

    /**
     * Delivers queued startService intents to the service and runs the main looper, moving the
     * clock on so that delayed messages of the service's threads come due.
     */
    protected void pump() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Drains the whole queue, including intents the service starts while it handles one;
        // intents for other components are taken off and dropped.
        while ((intent = app.getNextStartedService()) != null) {
            if (MiDriveService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, 0);
            }
        }
        // idleFor moves Robolectric's clock 100 ms and runs whatever comes due, so a message
        // posted with a delay of up to 100 ms runs within this pump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Pumps until the condition holds, failing after the timeout. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second limit is measured on the wall clock, not on Robolectric's clock, which
        // pump moves forward by 100 ms each round.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short real sleep gives the app's background threads time between pumps; because
            // the condition is checked before the timeout, a condition met on the last pump still
            // passes.
            Thread.sleep(50);
        }
    }
}
