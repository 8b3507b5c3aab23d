package com.garlelio.createdictionary;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: every test gets a fresh stand-in "server" folder and the app statics that outlive a
 * Robolectric test reset; the connectivity check (system property connectivity.check.port) is pointed
 * at a loopback listener of this JVM, which answers it while internet is on.
 */
public abstract class AppTest
{
    @Rule public TemporaryFolder mServer = new TemporaryFolder();
    private static ServerSocket mInternet;

    @Before
    public void resetApp() throws Exception
    {
        System.setProperty("firebase.stub.dir", mServer.getRoot().getPath());
        resetStatics();
        setInternet(true);
    }

    @After
    public void closeDatabase() throws Exception
    {
        resetStatics();
    }

    /** Forgets what a previous app run cached in statics, as a new process would. */
    public static void resetStatics() throws Exception
    {
        DatabaseHelper helper = (DatabaseHelper) set(DatabaseHelper.class, "mInstance", null);
        if(helper != null) helper.close();
        for(String name : new String[]{"mImagesDirectory", "mDatabase", "mPreferences", "mUID", "PROFILE_PICTURE"})
            set(Utilities.class, name, null);
    }

    public static Object set(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** Internet on: a listener answers the connectivity check; off: nothing listens there. */
    public static synchronized void setInternet(boolean on) throws IOException
    {
        if(on && mInternet == null)
        {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() ->
            {
                while(!server.isClosed())
                    try(Socket socket = server.accept()) { }
                    catch(IOException ignored) { }
            });
            thread.setDaemon(true);
            thread.start();
            mInternet = server;
        }
        else if(!on && mInternet != null)
        {
            mInternet.close();
            mInternet = null;
        }
        // The property is JVM-wide but each Robolectric sandbox has its own listener: point it at this one.
        if(on) System.setProperty("connectivity.check.port", Integer.toString(mInternet.getLocalPort()));
    }

    /** Signs in through the Auth stand-in's own email-link flow; answers the uid. */
    public static String signIn(String email) throws Exception
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.sendSignInLinkToEmail(email, ActionCodeSettings.newBuilder().setUrl("https://dictionary-app.example/login").build());
        File link = new File(System.getProperty("firebase.stub.dir"), "auth/outbox/" + email + ".txt");
        auth.signInWithEmailLink(email, new String(Files.readAllBytes(link.toPath())));
        return auth.getCurrentUser().getUid();
    }

    /** Waits for the app's own threads, idling the main looper (clock included) they post to: true once done. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException { return waitFor(done, 600); }

    /** Counted polls, not timed ones: Robolectric's clock is the looper's, which each poll moves 100 ms on. */
    public static boolean waitFor(BooleanSupplier done, int polls) throws InterruptedException
    {
        for(int i = 0; i < polls && !done.getAsBoolean(); i++)
        {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }
}
