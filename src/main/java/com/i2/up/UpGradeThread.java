/*
 * run() downloads, unpacks, finds the installer, starts it and waits for it to exit, all on this
 * one thread. Any step that fails logs and ends the thread without a retry, and exceptions are
 * only logged.
 */
package com.i2.up;

import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.Utils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Self-upgrade: fetches the package (a zip) named by the control centre's download URL into
 * temp/upgrade/, unpacks it there and starts its installer, upgrade.sh (upgrade.bat on Windows),
 * with the agent's process id and install path, so that it can stop this agent and replace it.
 */
public class UpGradeThread extends Thread
{
    private static final Logger logger = LogManager.getLogger(UpGradeThread.class.getName());

    /**
     * Passed to the installer as its first argument, with the install path as its second.
     */
    private final String pid;

    private final String installPath;

    private final String downloadUrl;

    public UpGradeThread(String pid, String installPath, String downloadUrl)
    {
        super("upgrade");
        this.pid = pid;
        this.installPath = installPath;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void run()
    {
        try
        {
            File upgradeDir = new File(Utils.getTempPath() + "upgrade");
            if (upgradeDir.exists())
            {
                // The upgrade directory is emptied first so that files from an earlier package
                // cannot be mistaken for this one's installer.
                FileUtils.deleteDirectory(upgradeDir);
            }
            // The package name is the last path segment without its query, so ".../agent.zip?t=1"
            // gives "agent.zip".
            String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
            int query = fileName.indexOf('?');
            if (query >= 0)
            {
                fileName = fileName.substring(0, query);
            }
            File packageFile = new File(upgradeDir, fileName);
            logger.info("upgrade package download: " + downloadUrl);
            if (!SimpleHttpClient.downloadFile(downloadUrl, packageFile))
            {
                logger.error("upgrade package not downloaded: " + downloadUrl);
                return;
            }
            // The zip is unpacked beside itself, so the installer is looked for at the top of the
            // upgrade directory.
            FileUtil.zipDecompress(packageFile, upgradeDir.getPath() + File.separator);
            File installer = new File(upgradeDir, Utils.isWindows() ? "upgrade.bat" : "upgrade.sh");
            if (!installer.isFile())
            {
                logger.error("upgrade package has no installer: " + installer.getName());
                return;
            }
            // On Windows the batch file runs through cmd /c; elsewhere the script runs through sh,
            // so it needs no execute permission.
            String[] command = Utils.isWindows()
                    ? new String[] {"cmd", "/c", installer.getPath(), pid, installPath}
                    : new String[] {"sh", installer.getPath(), pid, installPath};
            // The installer's output and errors both go to upgrade.log in the log directory, and
            // the upgrade directory is its working directory.
            ProcessBuilder builder = new ProcessBuilder(command).directory(upgradeDir)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(Utils.getLogPath(), "upgrade.log"));
            Process process = builder.start();
            logger.info("upgrade installer started: " + installer.getPath());
            // Blocks until the installer exits; if the installer ends this process first, the exit
            // line is never logged.
            process.waitFor();
            logger.info("upgrade installer exited: " + process.exitValue());
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, UpGradeThread.class.getName()));
        }
    }
}
