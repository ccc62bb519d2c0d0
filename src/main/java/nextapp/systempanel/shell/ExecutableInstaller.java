/*
 * Copies a bundled executable or shell script from the app's assets into a private app directory
 * and makes it executable with chmod 700. install chooses the asset path from CPU architecture and
 * API level, while installScript uses a fixed sh folder. Both hand the copy and the permission
 * change to doInstall. Failures at any step are thrown as InstallationException, wrapping the
 * underlying IOException where one exists.
 */
package nextapp.systempanel.shell;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nextapp.af.AndroidEnvironment;
import nextapp.af.device.Device;
import nextapp.systempanel.SystemPanel;

public class ExecutableInstaller {

    /**
     * The constructor is private, so only this class creates these exceptions.
     */
    public static class InstallationException extends Exception {
        private static final long serialVersionUID = 1L;

        private InstallationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static File doInstall(Context context, String asset, String name) throws InstallationException {
        AssetManager assetManager = context.getAssets();
        // The output file takes the bare name rather than the asset path, so a later install with
        // the same name overwrites it.
        File outputFile = new File(context.getDir(SystemPanel.DATA_DIR_EXEC_STORE, Context.MODE_PRIVATE), name);

        InputStream in;
        try {
            in = assetManager.open(asset);
        } catch (IOException ex) {
            throw new InstallationException("Unable to retrieve executable asset.", ex);
        }

        FileOutputStream out = null;
        IOException outerEx = null;

        byte[] buffer = new byte[4096];
        int read;
        try {
            out = new FileOutputStream(outputFile);
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            // An error while closing replaces any earlier copy error, so the last failure becomes
            // the reported cause. Both streams are closed either way.
            outerEx = ex;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    outerEx = ex;
                }
            }

            try {
                in.close();
            } catch (IOException ex) {
                outerEx = ex;
            }

            if (outerEx != null) {
                throw new InstallationException("Unable to retrieve executable asset.", outerEx);
            }
        }

        try {
            // The path is quoted for the shell; mode 700 lets only the app's own user read, write
            // and run the file.
            ShellExec.execCommand(ShellMode.USER, "chmod 700 " + ShellUtil.quoteEscape(outputFile.getAbsolutePath()));
        } catch (IOException ex) {
            throw new InstallationException("Unable to chmod installed executable.", ex);
        }

        return outputFile;
    }

    /**
     * The asset path is bin/ plus architecture, variant and name, e.g. ARM on API 16 gives
     * bin/armeabi/pie/name, and on API 15 gives bin/armeabi/base/name.
     */
    public static File install(Context context, String name) throws InstallationException {
        Device.CpuArchitecture cpuArchitecture = Device.getCpuArchitecture();
        StringBuilder assetBuilder = new StringBuilder("bin/");
        switch (cpuArchitecture) {
        case X86:
            assetBuilder.append("x86/");
            break;

        case ARM:
            assetBuilder.append("armeabi/");
            break;

        default:
            // Only x86 and ARM have asset folders here.
            throw new InstallationException("Unsupported CPU architecture", null);
        }

        if (AndroidEnvironment.SDK >= 16) {
            assetBuilder.append("pie/");
        } else {
            assetBuilder.append("base/");
        }

        assetBuilder.append(name);

        return doInstall(context, assetBuilder.toString(), name);
    }

    public static File installScript(Context context, String name) throws InstallationException {
        StringBuilder assetBuilder = new StringBuilder("bin/");
        assetBuilder.append("sh/");
        assetBuilder.append(name);

        return doInstall(context, assetBuilder.toString(), name);
    }
}
