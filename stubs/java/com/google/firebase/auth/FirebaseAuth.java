// Stand-in for Firebase Auth (email-link sign-in, plain): nothing is mailed. sendSignInLinkToEmail writes
// the link into <firebase.stub.dir>/auth/outbox/<email>.txt (system property firebase.stub.dir, default
// <java.io.tmpdir>/firebase-stub) and remembers its code in auth/issued/; a link signs in once (later it
// fails as used), and only the address it was sent to. The signed-in address is kept in
// auth/current_user.txt, so it survives a restart (it is shared by every app run on that folder); the uid
// is made from the address.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth mInstance;

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (mInstance == null) mInstance = new FirebaseAuth();
        return mInstance;
    }

    private static File folder(String name) {
        String dir = System.getProperty("firebase.stub.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-stub").getPath());
        return new File(new File(dir, "auth"), name);
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        try {
            File file = folder("current_user.txt");
            return file.exists() ? new FirebaseUser(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void signOut() {
        folder("current_user.txt").delete();
    }

    @NonNull
    public synchronized Task<Void> sendSignInLinkToEmail(@NonNull String email, @NonNull ActionCodeSettings actionCodeSettings) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String address = email.trim().toLowerCase(Locale.ROOT);
        try {
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches())
                throw new IOException("The email address is badly formatted.");
            String code = UUID.randomUUID().toString().replace("-", "");
            String link = Uri.parse(actionCodeSettings.getUrl()).buildUpon().appendQueryParameter("mode", "signIn")
                    .appendQueryParameter("oobCode", code).appendQueryParameter("email", address).build().toString();
            write(new File(folder("issued"), code), address);
            write(new File(folder("outbox"), address + ".txt"), link);
            source.setResult(null);
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public synchronized boolean isSignInWithEmailLink(@NonNull String link) {
        File issued = issued(link);
        return issued != null && (issued.exists() || used(issued).exists());
    }

    @NonNull
    public synchronized Task<AuthResult> signInWithEmailLink(@NonNull String email, @NonNull String link) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String address = email.trim().toLowerCase(Locale.ROOT);
        try {
            File issued = issued(link);
            if (issued == null || !issued.exists() || !address.equals(new String(Files.readAllBytes(issued.toPath()), StandardCharsets.UTF_8)))
                throw new IOException("The sign-in link is invalid, already used, or was sent to another email address.");
            issued.renameTo(used(issued));
            write(folder("current_user.txt"), address);
            FirebaseUser user = new FirebaseUser(address);
            source.setResult(() -> user);
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** The file of the link's code (present while the link is unused), or null if the link has no code. */
    private static File issued(String link) {
        String code = Uri.parse(link).getQueryParameter("oobCode");
        return code == null || !code.matches("[0-9a-f]+") ? null : new File(folder("issued"), code);
    }

    private static File used(File issued) {
        return new File(issued.getPath() + ".used");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
