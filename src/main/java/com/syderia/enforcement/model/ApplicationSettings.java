/*
 * Holds the user's preferences and last login details as one process-wide settings object. The
 * object is stored in a private app file using Java serialization and read back from it. load must
 * run before getApplicationSettings returns anything other than null; load reads the file only
 * once, and any read failure yields fresh defaults. Setters change only memory, so callers must
 * call save to persist a change.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class ApplicationSettings implements Serializable {
    private static final String TAG = ApplicationSettings.class.getSimpleName();
    private static final String ApplicationSettingsFileName = "Syderia.Global.AppConfig";
    /**
     * A fixed version id lets files saved earlier deserialize after compatible field changes;
     * changing it makes load fail and fall back to defaults.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Static, so it is not part of the serialized data; it holds the object returned by load.
     */
    private static ApplicationSettings _instance;

    private List<String> _emailAddresses = new ArrayList<String>();
    private boolean _usesNightMode;
    /**
     * This default applies only to newly constructed objects, because field initializers do not
     * run during deserialization.
     */
    private boolean _usesJobMapMode = true;
    private String _flashMode;
    private String _userEmail;
    private String _password;
    private boolean useAutoUpload;

    /**
     * The last email entered by the user
     */
    public String getLastSuccessfulEmail() {
        return _userEmail;
    }

    public void setLastSuccessfulEmail(String value) {
        _userEmail = value;
    }

    /**
     * The last password entered by the user
     */
    public String getLastSuccessfulPassword() {
        return _password;
    }

    public void setLastSuccessfulPassword(String value) {
        _password = value;
    }

    /**
     * Whether the map uses job mode
     */
    public boolean getUsesJobMapMode() {
        return _usesJobMapMode;
    }

    public void setUsesJobMapMode(boolean value) {
        _usesJobMapMode = value;
    }

    /**
     * Whether or not to use night mode
     */
    public boolean getUsesNightMode() {
        return _usesNightMode;
    }
    /**
     * Whether the app uploads automatically
     */

    public void setUseAutoUpload(boolean booleanEnable){
        useAutoUpload = booleanEnable;
    }

    public boolean getUseAutoUpload(){
        return useAutoUpload;
    }

    /**
     * Toggle the usesNightMode field from true to false (and vice versa)
     */
    public void toggleUsesNightMode() {
        _usesNightMode = !_usesNightMode;
    }

    /**
     * The last 10 email addresses typed in
     */
    public List<String> getEmailAddresses() {
        // A deserialized object whose stream lacks this field gets null here, because initializers
        // are skipped, so the list is created on demand.
        if (_emailAddresses == null)
            _emailAddresses = new ArrayList<String>();

        return _emailAddresses;
    }

    /**
     * Keeps a most-recent-first list of at most 10 distinct addresses. For example, re-adding the
     * entry at index 4 moves it to index 0 and leaves the size unchanged. Adding a new address to
     * a full list of 10 makes 11, and the oldest entry at index 10 is then dropped.
     */
    public void addEmailAddress(String emailAddress) {
        if (_emailAddresses.contains(emailAddress))
            _emailAddresses.remove(emailAddress);

        _emailAddresses.add(0, emailAddress);

        if (_emailAddresses.size() > 10)
            _emailAddresses.remove(10);
    }

    public String getFlashMode() {
        // A null or empty stored mode falls back to the camera's auto flash mode.
        if (_flashMode == null || _flashMode.isEmpty())
            return Camera.Parameters.FLASH_MODE_AUTO;
        return _flashMode;
    }

    public void setFlashMode(String value) {
        _flashMode = value;
    }

    /**
     * The configuration object
     */
    public static ApplicationSettings getApplicationSettings() {
        // Returns null until load has run.
        return _instance;
    }

    /**
     * Load from disk
     */
    public static ApplicationSettings load(Context context) {
        // Only the first call reads the file; later calls return the cached object, even if the
        // file changed.
        if (_instance == null) {
            InputStream fis = null;

            try {
                fis = context.openFileInput(ApplicationSettingsFileName);

                ObjectInputStream is = new ObjectInputStream(fis);
                _instance = (ApplicationSettings) is.readObject();

            } catch (FileNotFoundException fe) {
            } catch (ClassNotFoundException cl) {
            } catch (StreamCorruptedException se) {
            } catch (IOException ie) {
            } finally {
                // Runs whether or not reading succeeded, so the file handle is released on every
                // path.
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
            }
        }

        // create new instance if the one loaded was null
        if (_instance == null)
            _instance = new ApplicationSettings();

        return _instance;
    }

    /**
     * Save to disk
     */
    public boolean save(Context context) {
        // Writes the shared instance, not the receiver. If load has never run, nothing is written
        // and the method still returns true.
        if (_instance != null) {
            FileOutputStream fos = null;
            // Serializes into memory first, so the file is opened and truncated only after
            // serialization has succeeded.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
                out.writeObject(_instance);

                // MODE_PRIVATE replaces any previous contents with the new bytes.
                fos = context.openFileOutput(ApplicationSettingsFileName, Context.MODE_PRIVATE);

                fos.write(byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                // The finally block still closes the stream before this false is returned.
                return false;
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
            }
        }

        return true;
    }
}
