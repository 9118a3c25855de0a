/*
 * Entry point of the agent process: main sets JDK connection timeouts, marks the role and resolves
 * the install path, then hands over to start. Any exception from start is logged and ends the
 * process with status 1. start prepares the folders, system properties and security files, then
 * uses the presence of dtoreg.conf to decide whether to open the databases and, outside cluster
 * mode, load the local rules and storage. In cluster mode it registers with etcd and runs the
 * watch on its own thread. Last, it starts the JSON-RPC server and adds a shutdown hook that stops
 * the server and restarts the etcd client.
 */
package com.i2.dto;

import com.i2.dto.jsonrpc.JRpcServer;
import com.i2.dto.security.CertTools;
import com.i2.dto.sync.SyncMainOptions;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.etcd.EtcdWatchClient;
import com.i2.dtov2.manager.RuleManager;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent. It runs with its install folder (the parent of the jar's folder) as working
 * directory: cd &lt;install&gt; &amp;&amp; java -jar lib/i2dto.jar. It makes the folders and security
 * files it needs, opens the databases and loads the rules once the agent is registered
 * (conf/dtoreg.conf), joins the cluster when conf/regdto.conf exists, then serves JSON-RPC over
 * HTTPS (JRpcServer, port: rpc_port in conf/system.conf) until the process is stopped.
 */
public class Main {
	static Logger logger = LogManager.getLogger(Main.class.getName());

	public static void main(String[] args) {
		try {
			logger.info("DTO started version=9.1.2-2502280124");
			// JDK URLConnection timeouts in milliseconds, set before any connection opens.
			System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(30000));
			System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(30000));
			// Role 0 marks this process as the agent; it is set before the install path is
			// resolved.
			RunRole.updateRole(0);
			Utils.setInstallPath();
			logger.info("CURRENT DIR=" + Utils.getInstallPath());
			start();
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, Main.class.getName()));
			System.exit(1);
		}
	}

	/** Everything after the install path is set. */
	public static void start() throws Exception {
		// A mismatch only logs a warning, and start carries on from whatever directory the process
		// was launched in.
		if (!new File("").getAbsoluteFile().equals(new File(Utils.getInstallPath()).getAbsoluteFile())) {
			logger.warn("the working directory is not the install folder " + Utils.getInstallPath());
		}
		Utils.createLogsDir();
		Utils.createSecurityDir();
		Utils.getTestFile();
		SystemConfig.loadSystemProperty();
		initSecurity();

		// The same flag gates both the databases and the local rule load below, so an unregistered
		// standalone agent serves RPC with neither.
		boolean registered = new File(Utils.getConfPath() + "dtoreg.conf").exists();
		if (registered) {
			MybatisUtil.initSysConfigDB();
			DtoSqliteLogger.init();
		}
		if (Utils.isCluster()) {
			// Registration loads this node's rules from etcd; then the cluster's changes are watched.
			if (EtcdUtils.serviceRegistry()) {
				// The watch runs on its own thread so start can reach the RPC server; it starts
				// only when serviceRegistry returns true.
				Thread watchThread = new Thread(() -> new EtcdWatchClient(EtcdUtils.getClient()).watch());
				watchThread.setName("etcd-watch");
				watchThread.start();
			}
		} else if (registered) {
			// Rules are loaded first, then the sync options with their storage.
			RuleManager.getInstance().loadLocalRules();
			SyncMainOptions.getInstance().loadRulesAndStorage();
		}

		JRpcServer.getInstance().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				// An interrupt while stopping re-sets the thread's interrupt flag, and the etcd
				// restart below still runs.
				JRpcServer.getInstance().Down();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// restart, not destroy: destroy would delete conf/regdto.conf.
			EtcdUtils.restart();
		}, "i2dto-shutdown"));
	}

	/** The AES key files, the RSA pair and the HTTPS certificate, each made when absent. */
	private static void initSecurity() throws Exception {
		CertTools.initTmpCert(Utils.getSecurityPath(), false);
	}
}
