/*
 * Runs a bulk rename over cloud object storage. main reads thread count, page size, credentials
 * and the target case from configuration. It then starts one scanning thread that fills a shared
 * bounded queue and a pool of rename threads that drain it. All of them share atomic counters and
 * completion flags. main polls these once a second, logs progress, and returns once the scan flag
 * and every rename flag are set. processPathForCloudStorage splits a "bucket:key" path into its
 * two parts.
 */
package com.i2.dto.tools;

import com.i2.dto.RunRole;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.model.StorageConfig;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpperPath {
	static Logger logger = LogManager.getLogger(UpperPath.class.getName());
	
	/**
	 * Defaults to 1000 and is replaced from transform_max_keys in main before any thread is
	 * started.
	 */
	static int MAX_KEYS = 1000;
	
	public static void main(String[] args) {
		try {	
			logger.info("DTO UpperPath started version=9.1.2-2502280124");
			
			// Gives JDK URL connections a default connect and read timeout of 30000 ms (30 s).
			System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(30000));
			System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(30000));
			RunRole.updateRole(1);
			Utils.setInstallPath();
			logger.info("CURRENT DIR="+Utils.getInstallPath());
			Utils.getTestFile();

			SystemConfig.loadSystemProperty();
			
			long startTime = Instant.now().toEpochMilli();
			
			// Defaults to 300. A non-numeric transform_thread_num makes parseInt throw, and the
			// outer catch then ends the run before any thread starts.
			int thread_num = 300;
			if(!SystemConfig.getInstance().getConfigByKey("transform_thread_num").isEmpty()) {
				thread_num = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("transform_thread_num"));
			}
			if(!SystemConfig.getInstance().getConfigByKey("transform_max_keys").isEmpty()) {
				MAX_KEYS = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("transform_max_keys"));
			}
			// Endpoint, access key and secret key each use the transform_* setting when it is
			// non-empty and otherwise fall back to the sync configuration map.
			String endpoint = SystemConfig.getInstance().getConfigByKey("transform_endpoint");
			Map<String, String> syncConfigMap = SyncConfig.getConfigMap();
			if(endpoint.isEmpty()) {
				endpoint = syncConfigMap.get("endpoint");
			}
			String accesskey = SystemConfig.getInstance().getConfigByKey("transform_accesskey");
			if(accesskey.isEmpty()) {
				accesskey = syncConfigMap.get("accesskey");
			}
			String secretkey = SystemConfig.getInstance().getConfigByKey("transform_secretkey");
			if(secretkey.isEmpty()) {
				secretkey = syncConfigMap.get("secretkey");
			}
			StorageConfig storConfig = new StorageConfig("s3_emc", accesskey, secretkey, endpoint); 
			String transformPath = SystemConfig.getInstance().getConfigByKey("transform_path");
			String transformTo = SystemConfig.getInstance().getConfigByKey("transform_to");
			boolean upper = false;
			// Without transform_to the tool only logs and stops. Only the exact value "upper" sets
			// upper; any other value leaves it false.
			if( transformTo == null || transformTo.isEmpty()) {
				logger.info("Please set transform_to param to action!");
				return;
			}  
			if( transformTo.equals("upper")) {
				upper = true;
			} 
			logger.info("Storage Info: "+storConfig);	
			logger.info("transform_path="+transformPath+", thread_num="+thread_num+", max_keys="+MAX_KEYS);
			// An empty transform_path splits into one empty string, so the scanner still gets a
			// one-element list.
			String[] pathArray = transformPath.split(",");
			
			AtomicLong scannedFileCount = new AtomicLong(0);
			AtomicLong renamedFileCount = new AtomicLong(0);
			AtomicLong failedCount = new AtomicLong(0);
			AtomicLong notProcessCount = new AtomicLong(0);
			AtomicLong scanFinishFlag = new AtomicLong(0);
			// One completion flag per rename thread, filled in the loop below with index i
			// matching thread i. Each starts at 0.
			AtomicLong[] renameFlags = new AtomicLong[thread_num];
			
			// Shared hand-off between the one producer and all rename consumers, bounded at
			// 100,000,000 keys.
			BlockingQueue<String> queue = new LinkedBlockingQueue<>(100000000);
			
			// scan
			ScanThread scanRunnable = new ScanThread(Arrays.asList(pathArray), storConfig, queue, scannedFileCount, scanFinishFlag); 
			Thread scanThread = new Thread(scanRunnable);
			scanThread.start();	
			
			// rename
			for(int i=0; i< thread_num; i++) {
				AtomicLong flag = new AtomicLong(0); 
				renameFlags[i] = flag;
				RenameThread renameRunnable = new RenameThread(storConfig, queue, upper, renamedFileCount, failedCount,
						notProcessCount, scanFinishFlag, flag); 
				Thread renameThread = new Thread(renameRunnable);
				renameThread.start();	
			}
			
			boolean finished = false;
			long scanPrintLoop = 0;
			long renamePrintLoop = 0;
			boolean scanFinishedPrint = false;
			// finished is reset to true on each pass, and any unmet condition clears it, so the
			// loop exits only on a pass where every check held.
			while(true) { 	
				finished = true;
				// Logs only when the count crosses a multiple of 5000. For example, going from
				// 9,999 to 10,002 moves 9999/5000=1 to 10002/5000=2 and prints once.
				if( scannedFileCount.get()/5000  != scanPrintLoop) {
					scanPrintLoop = scannedFileCount.get()/5000;
					logger.info("SCAN:scannedFileCount="+scannedFileCount
							+", renamedFileCount="+renamedFileCount 
							+", failedFileCount="+failedCount
							+", notProcessCount="+notProcessCount);			
				}
				
				// Until the scanner sets its flag the run cannot finish. After that, rename
				// progress is logged, SCANFINISH is printed once, and the rename flags are
				// checked.
				if( scanFinishFlag.get() != 0 ) { 
					if( renamedFileCount.get()/5000  != renamePrintLoop) {
						renamePrintLoop =  renamedFileCount.get()/5000;
						logger.info("RENAME:scannedFileCount="+scannedFileCount
								+", renamedFileCount="+renamedFileCount 
								+", failedFileCount="+failedCount
								+", notProcessCount="+notProcessCount);
					}
					
					if( !scanFinishedPrint) {
						scanFinishedPrint = true;
						logger.info("SCANFINISH:scannedFileCount="+scannedFileCount
								+", renamedFileCount="+renamedFileCount 
								+", failedFileCount="+failedCount
								+", notProcessCount="+notProcessCount);
					}
					
					for(int i=0; i< thread_num; i++) {
						if( renameFlags[i].get() == 0 ) {
							finished = false;
							break;
						}
					}
					
				} else {
					finished = false;
				}
				

				
				if( finished ) {
					for(int i=0; i< thread_num; i++) {
						if( renameFlags[i].get() == 0 ) {
							finished = false;
							break;
						}
					}
				}
				
				if( finished ) {
					logger.info("DTO UpperPath finished, scannedFileCount="+scannedFileCount
							+", renamedFileCount="+renamedFileCount
							+", failedFileCount="+failedCount
							+", notProcessCount="+notProcessCount);
					break;
				}
				TimeUnit.SECONDS.sleep(1);
			}
			// Elapsed milliseconds are divided by 1000 with integer division, so partial seconds
			// are dropped.
			logger.info("Total run time: "+((Instant.now().toEpochMilli()-startTime)/1000)+" seconds" );
		}catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
		}
	}
	
	/**
	 * Splits at the first colon only when at least two characters precede it. "bucket:/dir/a.txt"
	 * gives ["bucket", "dir/a.txt"], while "C:/x" (colon at index 1) is not split, so the bucket
	 * stays empty and a RuntimeException is thrown. One leading slash is removed from the key.
	 */
	public static String[] processPathForCloudStorage(String path) {
		String[] ret = new String[2];
		ret[0]="";
		ret[1]=path;
		int colonPos= path.indexOf(":");
		if( colonPos > 1) {
			ret[0] = path.substring(0,colonPos);
			ret[1] = path.substring(colonPos+1);
		}
		if( ret[1].startsWith("/")) {
			ret[1] = ret[1].substring(1);
		}
		if( ret[0] == null || ret[0].isEmpty()  ) {
			throw new RuntimeException("Bucket or path is empty. Orignal path="+path);
		}
		return ret;
	}
}
