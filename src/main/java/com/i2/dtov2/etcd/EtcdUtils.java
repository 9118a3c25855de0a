/*
 * Connects this process to an etcd cluster, keeps its service record alive there, and uses etcd as
 * the shared store for rules, rule ownership, distributed locks and encryption keys. Static fields
 * hold one client, its config read from regdto.conf, the registration lease and its keep-alive,
 * and a background updater thread. Most methods use the client field directly, so initClient,
 * reached through serviceRegistry, must run first. serviceRegistry builds the client, aligns local
 * key files with the keys under /security/key/, then starts the updater, which grants a lease,
 * loads rules and rewrites the service record every 5 seconds. destroy and restart tear that
 * shared state down.
 */
package com.i2.dtov2.etcd;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.common.exception.RuleStatusException;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Lease;
import io.etcd.jetcd.Lock;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.kv.DeleteResponse;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.kv.PutResponse;
import io.etcd.jetcd.lease.LeaseGrantResponse;
import io.etcd.jetcd.lock.LockResponse;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.PutOption;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.support.CloseableClient;
import io.etcd.jetcd.watch.WatchEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcdUtils
{
	private static final Logger logger = LoggerFactory.getLogger(EtcdUtils.class);

	/**
	 * Cached config: null until getEtcdConfig reads regdto.conf, and set back to null by destroy,
	 * restart and resetKey so the next read reloads the file.
	 */
	private static EtcdConfig etcdConfig = null;

	/**
	 * Single client behind every KV, lease, lock and watch call here; it is null before initClient
	 * and after destroy or restart, and those calls then throw NullPointerException.
	 */
	private static Client client = null;

	/**
	 * Keep-alive stream of the registration lease; closed and replaced each time an updater thread
	 * starts.
	 */
	private static CloseableClient serviceRegistryKeepAliveClient = null;

	private static Monitor monitor = Monitor.getInstance();

	/**
	 * Reported as taskCount in the service metadata; it is exposed through getRuleCount and only
	 * read in this class.
	 */
	private static AtomicInteger ruleCount = new AtomicInteger(0);

	/**
	 * Loop flag of the updater thread: cleared by registry, set by destroy and restart.
	 */
	private static boolean stop = false;

	/**
	 * Current updater thread; registry interrupts it before starting a new one.
	 */
	private static Thread updateThread;

	/**
	 * Lease the service record is bound to; once its keep-alive stops, etcd drops the record when
	 * the 1-second TTL runs out.
	 */
	private static long registryLeaseId;

	/**
	 * Keep-alive handles of lock leases, keyed by the lease id in hex, the same string
	 * getDistributedLock returns, so unlockDistributedLock can close the matching one.
	 */
	private static final Map<String, CloseableClient> lockKeepAlives = new ConcurrentHashMap<>();

	/**
	 * Lazily loads the config with double-checked locking. Returns null when regdto.conf is
	 * missing or empty, and since nothing is cached then, every later call reads the file again;
	 * properties absent from the file leave null fields.
	 */
	public static EtcdConfig getEtcdConfig()
	{
		if (EtcdUtils.etcdConfig == null)
		{
			synchronized (EtcdUtils.class)
			{
				if (EtcdUtils.etcdConfig == null)
				{
					Properties pps = Utils.loadConf(Utils.getConfPath() + "regdto.conf");
					if (pps != null && pps.size() > 0)
					{
						EtcdUtils.etcdConfig = new EtcdConfig();
						EtcdUtils.etcdConfig.setClusterId(pps.getProperty("cluster_id"));
						EtcdUtils.etcdConfig.setEtcdAddress(pps.getProperty("etcd_address"));
						EtcdUtils.etcdConfig.setEtcdUsername(pps.getProperty("etcd_username"));
						EtcdUtils.etcdConfig.setEtcdPassword(pps.getProperty("etcd_password"));
						EtcdUtils.etcdConfig.setSynchostId(pps.getProperty("synchost_uuid"));
						EtcdUtils.etcdConfig.setHost(pps.getProperty("synchost"));
						EtcdUtils.etcdConfig.setPort(pps.getProperty("synchost_port"));
					}
				}
			}
		}
		return EtcdUtils.etcdConfig;
	}

	/**
	 * Builds the client only when none exists. etcd_address is split on commas, so "a:2379,b:2379"
	 * gives two endpoints, and the cluster id becomes the key namespace, so every key used here,
	 * such as /rule/x, is stored under that prefix. Credentials are sent only when both username
	 * and password are non-blank. A null config makes getEtcdAddress throw, which the catch below
	 * handles.
	 */
	private static void initClient()
	{
		if (EtcdUtils.client == null)
		{
			try
			{
				logger.info("init etcd client");
				EtcdConfig etcdConfig = EtcdUtils.getEtcdConfig();
				String etcdAddress = etcdConfig.getEtcdAddress();
				String[] address = etcdAddress.split(",");

				if (StringUtils.isNotBlank(etcdConfig.getEtcdUsername()) && StringUtils.isNotBlank(etcdConfig.getEtcdPassword()))
				{
					String etcdPassword = etcdConfig.getEtcdPassword();
					// etcd_password is stored AES-encrypted; the decrypted bytes are zero-filled
					// once the client is built.
					byte[] bytes = AESTools.decryptAES256(etcdPassword);
					EtcdUtils.client = Client.builder().endpoints(address)
							.namespace(ByteSequence.from(etcdConfig.getClusterId(), StandardCharsets.UTF_8))
							.user(ByteSequence.from(etcdConfig.getEtcdUsername(), StandardCharsets.UTF_8))
							.password(ByteSequence.from(new String(bytes),
									StandardCharsets.UTF_8))
							.build();
					Arrays.fill(bytes, (byte) 0);
				} else
				{
					EtcdUtils.client = Client.builder().endpoints(address)
							.namespace(ByteSequence.from(etcdConfig.getClusterId(), StandardCharsets.UTF_8))
							.build();
				}
			} catch (Exception e)
			{
				logger.error("fail to init etcd client");
				logger.error(e.getMessage(), e);
				// On failure, destroy also deletes regdto.conf, so later calls find no config
				// until that file is written again; the failure then reaches the caller.
				EtcdUtils.destroy();
				EtcdUtils.client = null;
				throw e;
			}
		}
	}

	/**
	 * 注册服务
	 */
	public static boolean serviceRegistry()
	{
		try
		{
			EtcdUtils.initClient();
			EtcdUtils.syncSecurityProperties();
			EtcdUtils.registry();
			return true;
		} catch (Exception e)
		{
			logger.error("Failed to register to etcd");
			logger.error(e.getMessage(), e);
			EtcdUtils.destroy();
			return false;
		}
	}

	/**
	 * Starts a fresh daemon updater thread and returns at once; an interrupt of the previous
	 * thread ends it while it sleeps or waits.
	 */
	public static void registry()
	{
		if (EtcdUtils.updateThread != null)
		{
			EtcdUtils.updateThread.interrupt();
		}
		Runnable updater = () ->
		{
			try
			{
				logger.info("register dto to etcd");
				// Closing the old keep-alive lets the previous lease expire, which removes the old
				// record.
				if (EtcdUtils.serviceRegistryKeepAliveClient != null)
				{
					try
					{
						EtcdUtils.serviceRegistryKeepAliveClient.close();
					} catch (Exception ignored)
					{
					}
				}
				Lease leaseClient = EtcdUtils.client.getLeaseClient();
				// 1-second TTL; the keep-alive renews it, and the loop below re-puts the record
				// under the same lease every 5 seconds.
				CompletableFuture<LeaseGrantResponse> futureGrant = leaseClient.grant(1);
				LeaseGrantResponse leaseGrantResponse = futureGrant.get(10, TimeUnit.SECONDS);

				EtcdUtils.registryLeaseId = leaseGrantResponse.getID();
				EtcdUtils.serviceRegistryKeepAliveClient = leaseClient
						.keepAlive(EtcdUtils.registryLeaseId, new KeepAliveStreamObserver(true));

				// Rules are loaded once per registration attempt, after the lease exists.
				RuleManager.getInstance().loadRuleFromEtcd();

				// Runs until destroy or restart sets stop, checked once after each 5-second sleep,
				// or until an interrupt.
				while (!stop)
				{
					EtcdUtils.putKVWithLeaseId("/service/dto/" + EtcdUtils.etcdConfig.getSynchostId(),
							JSONObject.toJSONString(EtcdUtils.buildServiceInstance()),
							EtcdUtils.registryLeaseId);
					TimeUnit.SECONDS.sleep(5);
				}
			} catch (InterruptedException e)
			{
				// An interrupt ends the thread with no retry; the lease keep-alive stays open
				// until the next registry or destroy closes it.
				logger.info("unregister from etcd");
			} catch (Exception e)
			{
				logger.error("Failed to register to etcd");
				logger.error(e.getMessage(), e);
				logger.info("Will try again in 10 seconds");
				// Any other failure drops all local rules, and after 10 seconds registry starts a
				// new thread that repeats the whole sequence. An interrupt during that wait
				// cancels the retry.
				RuleManager.getInstance().delAllRule();
				try
				{
					TimeUnit.SECONDS.sleep(10);
				} catch (InterruptedException interruptedException)
				{
					return;
				}
				// 在新线程中重新注册
				EtcdUtils.registry();
			}
		};
		// Cleared before start so that an earlier destroy or restart does not end the new loop at
		// once.
		EtcdUtils.stop = false;
		EtcdUtils.updateThread = new Thread(updater);
		EtcdUtils.updateThread.setDaemon(true);
		EtcdUtils.updateThread.setName("service-updater");
		EtcdUtils.updateThread.start();
	}

	/**
	 * Makes local key files agree with etcd's keys under /security/key/. If etcd holds exactly
	 * five, local files are replaced from etcd. Otherwise, under the /lock/security/ lock and
	 * after a second check, the local files are uploaded. It then watches the prefix for later
	 * changes. Errors are logged, never thrown.
	 */
	private static void syncSecurityProperties()
	{
		try
		{
			// 获取现在的密钥信息
			List<KeyValue> kvs = EtcdUtils.getKVByPrefix("/security/key/");
			// 密钥信息不全
			if (kvs.isEmpty() || kvs.size() != 5)
			{
				// 获取分布式锁
				AbstractMap.SimpleEntry<Lock, String> entry = EtcdUtils.getDistributedLock("/lock/security/");
				try
				{
					// Checked again under the lock, since another instance may have uploaded while
					// this one waited: 3 keys before the lock and 5 after means syncing from etcd
					// instead of uploading.
					kvs = EtcdUtils.getKVByPrefix("/security/key/");
					if (kvs.isEmpty() || kvs.size() != 5)
					{
						// 使用本地密钥初始化ETCD
						File in1 = new File(Utils.getSecurityPath() + "in" + 1);
						File in2 = new File(Utils.getSecurityPath() + "in" + 2);
						File out = new File(Utils.getSecurityPath() + "out");
						File pk1 = new File(Utils.getSecurityPath() + "i2_private_key.pem");
						File pk2 = new File(Utils.getSecurityPath() + "i2_public_key.pem");
						EtcdUtils.setKeyToEtcd(in1, "/security/key/in1");
						EtcdUtils.setKeyToEtcd(in2, "/security/key/in2");
						EtcdUtils.setKeyToEtcd(out, "/security/key/out");
						EtcdUtils.setKeyToEtcd(pk1, "/security/key/pk1");
						EtcdUtils.setKeyToEtcd(pk2, "/security/key/pk2");
					} else
					{
						EtcdUtils.unlockDistributedLock(entry, "/lock/security/");
						// 同步密钥
						EtcdUtils.resetKey(kvs, true);
					}
				} finally
				{
					EtcdUtils.unlockDistributedLock(entry, "/lock/security/");
				}
			} else
			{
				// 同步密钥
				EtcdUtils.resetKey(kvs, true);
			}
			// Registered after the sync; when resetKey(kvs, true) rebuilt the client above, the
			// watch is placed on the new client.
			Watch watchClient = EtcdUtils.client.getWatchClient();
			// Only PUT events are written to disk, and the stored secrets are encrypted again
			// under the new keys. A deleted key leaves the local file in place.
			watchClient.watch(
					ByteSequence.from("/security/key/".getBytes()),
					WatchOption.builder().isPrefix(true).build(),
					response ->
					{
						try
						{
							List<WatchEvent> events = response.getEvents();
							List<KeyValue> keyValues = new LinkedList<>();
							events.forEach(event ->
							{
								if (event.getEventType().equals(WatchEvent.EventType.PUT))
								{
									keyValues.add(event.getKeyValue());
								}
							});
							if (!keyValues.isEmpty())
							{
								EtcdUtils.resetKey(keyValues, false);
							}
						} catch (Exception e)
						{
							logger.error("fail to sync keyPair");
							logger.error(e.getMessage(), e);
						}
					}
			);
		} catch (Exception e)
		{
			logger.error("fail to sync security properties");
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 同步密钥
	 * resetClient: rebuild the etcd client from the rewritten regdto.conf; the key watch passes
	 * false, as its own client and the watches on it must stay open.
	 */
	private static void resetKey(List<KeyValue> kvs, boolean resetClient) throws IOException
	{
		// 判断密钥是否相同
		for (KeyValue kv : kvs)
		{
			if (kv.getKey().toString(StandardCharsets.UTF_8).endsWith("in1"))
			{
				byte[] decode = Base64.getDecoder().decode(kv.getValue().toString(StandardCharsets.UTF_8));
				byte[] bytes = AESTools.readFile(Utils.getSecurityPath() + "in" + 1);
				boolean equals = Arrays.equals(decode, bytes);
				Arrays.fill(decode, (byte) 0);
				if (bytes != null)
				{
					Arrays.fill(bytes, (byte) 0);
				}
				if (equals)
				{
					return;
				}
			}
		}

		Properties authFile = Utils.loadConf(Utils.getConfPath() + "auth.conf");
		Properties dtoRegFile = Utils.loadConf(Utils.getConfPath() + "dtoreg.conf");
		Properties regDtoFile = Utils.loadConf(Utils.getConfPath() + "regdto.conf");

		// Every secret is decrypted here with the old keys, before setLocalKeys overwrites the key
		// files; after that point the old keys can no longer be read.
		byte[] authSecret = AESTools.decryptAES256(authFile.getProperty("secret"));
		byte[] etcdPassword = null;
		// ETCD密码非空时才解密
		if (StringUtils.isNotBlank(regDtoFile.getProperty("etcd_password")))
		{
			etcdPassword = AESTools.decryptAES256(regDtoFile.getProperty("etcd_password"));
		}
		byte[] syncDbPassword = AESTools.decryptAES256(dtoRegFile.getProperty("syncdb_password"));
		byte[] ctrlSecretKey = AESTools.decryptAES256(dtoRegFile.getProperty("ctrl_secret_key"));
		byte[] storageSecretKey = AESTools.decryptAES256(dtoRegFile.getProperty("secretkey"));
		// 更新本地密钥
		EtcdUtils.setLocalKeys(kvs);
		// 生成TmpKey
		CertTools.initTmpCert(Utils.getSecurityPath(), true);
		// 使用新密钥加密
		String encryptedAuthSecret = AESTools.encryptAES256(authSecret);
		Arrays.fill(authSecret, (byte) 0);
		if (etcdPassword != null)
		{
			String encryptedEtcdPassword = AESTools.encryptAES256(etcdPassword);
			Arrays.fill(etcdPassword, (byte) 0);
			regDtoFile.replace("etcd_password", encryptedEtcdPassword);
		}
		authFile.replace("secret", encryptedAuthSecret);
		String encryptedSyncDbPassword = AESTools.encryptAES256(syncDbPassword);
		Arrays.fill(syncDbPassword, (byte) 0);
		dtoRegFile.replace("syncdb_password", encryptedSyncDbPassword);
		String encryptedCtrlSecretKey = AESTools.encryptAES256(ctrlSecretKey);
		Arrays.fill(ctrlSecretKey, (byte) 0);
		dtoRegFile.replace("ctrl_secret_key", encryptedCtrlSecretKey);
		String encryptedStorageSecretKey = AESTools.encryptAES256(storageSecretKey);
		Arrays.fill(storageSecretKey, (byte) 0);
		dtoRegFile.replace("secretkey", encryptedStorageSecretKey);
		// 写入文件
		File authConf = new File(Utils.getConfPath() + "auth.conf");
		// Properties.store rewrites the whole file, so the original comments and property order
		// are not kept.
		try (BufferedWriter writer = Files.newBufferedWriter(authConf.toPath()))
		{
			authFile.store(writer, "i2dto auth config");
		}
		File etcdConf = new File(Utils.getConfPath() + "regdto.conf");
		try (BufferedWriter writer = Files.newBufferedWriter(etcdConf.toPath()))
		{
			regDtoFile.store(writer, "");
		}
		File syncConf = new File(Utils.getConfPath() + "dtoreg.conf");
		try (BufferedWriter writer = Files.newBufferedWriter(syncConf.toPath()))
		{
			dtoRegFile.store(writer, "");
		}
		// The running service reads dtoreg.conf through SyncConfig, which must hold the secrets under
		// the new keys too.
		SyncConfig.getInstance().reinit();
		SyncConfig.resetMap();
		// 重置ETCD
		if (resetClient)
		{
			// With etcdConfig cleared, initClient reads regdto.conf again, and its etcd_password
			// is now decrypted with the new keys.
			EtcdUtils.etcdConfig = null;
			EtcdUtils.client.close();
			EtcdUtils.client = null;
			EtcdUtils.initClient();
		}
	}

	/**
	 * 设置本地密钥文件
	 */
	private static void setLocalKeys(List<KeyValue> kvs) throws IOException
	{
		for (KeyValue keyValue : kvs)
		{
			String key = keyValue.getKey().toString(StandardCharsets.UTF_8);
			key = key.substring(key.lastIndexOf("/") + 1);
			switch (key)
			{
				case "in1":
					EtcdUtils.writeToFile(keyValue, Utils.getSecurityPath() + "in" + 1);
					break;
				case "in2":
					EtcdUtils.writeToFile(keyValue, Utils.getSecurityPath() + "in" + 2);
					break;
				case "out":
					EtcdUtils.writeToFile(keyValue, Utils.getSecurityPath() + "out");
					break;
				case "pk1":
					EtcdUtils.writeToFile(keyValue, Utils.getSecurityPath() + "i2_private_key.pem");
					break;
				case "pk2":
					EtcdUtils.writeToFile(keyValue, Utils.getSecurityPath() + "i2_public_key.pem");
					break;
			}
		}
	}

	/**
	 * 写文件
	 */
	private static void writeToFile(KeyValue keyValue, String path) throws IOException
	{
		byte[] decoded = Base64.getDecoder().decode(keyValue.getValue().toString());
		File file = new File(path);
		try (OutputStream outputStream = Files.newOutputStream(file.toPath()))
		{
			outputStream.write(decoded);
		}
	}

	/**
	 * 将本地密钥文件内容存入etcd
	 */
	private static void setKeyToEtcd(File file, String key) throws InterruptedException, ExecutionException, TimeoutException
	{
		byte[] bytes = AESTools.readFile(file.getAbsolutePath());
		if (bytes != null)
		{
			EtcdUtils.putKV(key, Base64.getEncoder().encodeToString(bytes));
			Arrays.fill(bytes, (byte) 0);
		}
	}

	/**
	 * Rebuilt for each 5-second put, so the processor load, memory load and taskCount are current
	 * each time the record is written.
	 */
	private static EtcdServiceInstance buildServiceInstance()
	{
		EtcdConfig etcdConfig = EtcdUtils.getEtcdConfig();
		EtcdServiceInstance serviceInstance = new EtcdServiceInstance();
		serviceInstance.setHost(etcdConfig.getHost());
		serviceInstance.setPort(etcdConfig.getPort());
		serviceInstance.setServiceId("dto");
		serviceInstance.setInstanceId(etcdConfig.getSynchostId());
		serviceInstance.setSecure(true);
		Map<String, String> metaData = new HashMap<>();
		metaData.put("version", "9.1.2-2502280124");
		metaData.put("processLoad", String.valueOf(EtcdUtils.monitor.getProcessorLoad()));
		metaData.put("memoryLoad", String.valueOf(EtcdUtils.monitor.getMemoryLoad()));
		metaData.put("taskCount", String.valueOf(EtcdUtils.ruleCount.get()));
		serviceInstance.setMetadata(metaData);
		return serviceInstance;
	}

	/**
	 * 关闭客户端
	 */
	public static void destroy()
	{
		if (EtcdUtils.client != null)
		{
			if (EtcdUtils.serviceRegistryKeepAliveClient != null)
			{
				EtcdUtils.serviceRegistryKeepAliveClient.close();
			}
			EtcdUtils.client.close();
		}
		EtcdUtils.stop = true;
		EtcdUtils.client = null;
		EtcdUtils.serviceRegistryKeepAliveClient = null;
		EtcdUtils.etcdConfig = null;
		File etcdFile = new File(Utils.getConfPath() + "regdto.conf");
		if (etcdFile.exists())
		{
			etcdFile.delete();
		}
		logger.warn("etcd client closed");
	}

	/**
	 * 关闭客户端并重置状态
	 */
	public static void restart()
	{
		logger.info("etcd restart");
		if (EtcdUtils.client != null)
		{
			if (EtcdUtils.serviceRegistryKeepAliveClient != null)
			{
				EtcdUtils.serviceRegistryKeepAliveClient.close();
			}
			try
			{
				EtcdUtils.client.close();
			} catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		EtcdUtils.stop = true;
		EtcdUtils.client = null;
		EtcdUtils.serviceRegistryKeepAliveClient = null;
		EtcdUtils.etcdConfig = null;
	}


	/**
	 * 在etcd存入规则信息
	 */
	public synchronized static void putRule(BaseRule rule, boolean addRule) throws Exception
	{
		try
		{
			if (addRule)
			{
				List<KeyValue> kv = getKV("/rule/" + rule.getRuleId());
				if (kv.size() > 0)
				{
					// This exception, like any other here, is logged and then reaches the caller.
					throw new RuleAlreadyExistsException("The rule id {" + rule.getRuleId() + " } already exists");
				}
			}
			String originName = rule.getName();
			// The name is Base64-encoded only in the stored JSON; the original name is then put
			// back on the caller's object, also when the put fails.
			byte[] encodedName = Base64.getEncoder().encode(originName.getBytes());
			rule.setName(new String(encodedName));
			try
			{
				EtcdUtils.putKV("/rule/" + rule.getRuleId(), JSONObject.toJSONString(rule));
			} finally
			{
				rule.setName(originName);
			}
		} catch (Exception e)
		{
			logger.error("Failed to put kv to etcd");
			logger.error(e.getMessage(), e);
			throw e;
		}
	}


	/**
	 * Claims a rule for this host under the /lock/rule lock. RuleStatusException is raised if
	 * /synchost_info/<id> already exists; otherwise this synchost id is written there. The record
	 * has no lease, so it stays until unlockRule deletes it. The lock is released in finally, on
	 * success and failure alike.
	 */
	public static void lockRule(String ruleId) throws ExecutionException, InterruptedException, TimeoutException
	{
		AbstractMap.SimpleEntry<Lock, String> entry = getDistributedLock("/lock/rule");
		try
		{
			List<KeyValue> keyValues = getKV("/synchost_info/" + ruleId);
			if (keyValues.size() != 0)
			{
				throw new RuleStatusException("The rule {" + ruleId + "} already running", 0);
			}
			EtcdUtils.putKV("/synchost_info/" + ruleId, EtcdUtils.getEtcdConfig().getSynchostId());
		} finally
		{
			EtcdUtils.unlockDistributedLock(entry, "/lock/rule");
		}
	}

	/**
	 * Deletes the claim whichever host wrote it; when there is no claim, nothing happens.
	 */
	public static void unlockRule(String ruleId) throws ExecutionException, InterruptedException, TimeoutException
	{
		List<KeyValue> keyValues = getKV("/synchost_info/" + ruleId);
		if (keyValues.size() > 0)
		{
			EtcdUtils.deleteKV(keyValues.get(0).getKey().toString());
		}
	}

	/**
	 * True when any host holds the claim on this rule.
	 */
	public static boolean checkRuleLockExist(String ruleId) throws ExecutionException, InterruptedException, TimeoutException
	{
		List<KeyValue> keyValues = getKV("/synchost_info/" + ruleId);
		if (keyValues.size() > 0)
		{
			return true;
		}
		return false;
	}


	/**
	 * 获取分布式锁和锁标识
	 */
	public static AbstractMap.SimpleEntry<Lock, String> getDistributedLock(String key)
			throws ExecutionException, InterruptedException, TimeoutException
	{
		Lock lock = EtcdUtils.client.getLockClient();
		ByteSequence lockKey = ByteSequence.from(key, StandardCharsets.UTF_8);
		Lease leaseClient = EtcdUtils.client.getLeaseClient();
		CompletableFuture<LeaseGrantResponse> futureGrant = leaseClient.grant(1);
		// The lease lasts 1 second and is renewed by the keep-alive until unlockDistributedLock
		// closes it, so the lock lasts as long as it is held.
		long id = futureGrant.get(10, TimeUnit.SECONDS).getID();
		CloseableClient closeableClient = leaseClient.keepAlive(id, new KeepAliveStreamObserver(false));
		CompletableFuture<LockResponse> lockResponse = lock.lock(lockKey, id);
		lockResponse.get(10, TimeUnit.SECONDS);
		lockKeepAlives.put(Long.toHexString(id), closeableClient);
		return new AbstractMap.SimpleEntry<>(lock, Long.toHexString(id));
	}

	/**
	 * 释放分布式锁
	 */
	public static void unlockDistributedLock(AbstractMap.SimpleEntry<Lock, String> entry, String lockKey)
	{
		if (entry != null)
		{
			// The unlock is sent without waiting for its reply; closing the keep-alive then lets
			// the lease expire, which also frees the lock if the unlock did not.
			entry.getKey().unlock(ByteSequence.from(lockKey + "/" + entry.getValue(), StandardCharsets.UTF_8));
			CloseableClient keepAlive = lockKeepAlives.remove(entry.getValue());
			if (keepAlive != null)
			{
				keepAlive.close();
			}
		}
	}

	/**
	 * 根据key获取etcd上的kv
	 */
	public static List<KeyValue> getKV(String key)
			throws ExecutionException, InterruptedException, TimeoutException
	{
		KV kvClient = EtcdUtils.client.getKVClient();
		CompletableFuture<GetResponse> getFuture = kvClient.get(ByteSequence.from(key.getBytes()));
		GetResponse response = getFuture.get(10, TimeUnit.SECONDS);
		return response.getKvs();
	}

	/**
	 * 存入kv
	 */
	public static void putKV(String key, String value)
			throws InterruptedException, ExecutionException, TimeoutException
	{
		KV kvClient = EtcdUtils.client.getKVClient();
		CompletableFuture<PutResponse> putFuture = kvClient.put(ByteSequence.from(key.getBytes()),
				ByteSequence.from(value.getBytes()));
		putFuture.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Returns every entry whose key starts with the given text, e.g. "/security/key/" matches in1
	 * through pk2.
	 */
	public static List<KeyValue> getKVByPrefix(String key)
			throws ExecutionException, InterruptedException, TimeoutException
	{
		KV kvClient = EtcdUtils.client.getKVClient();
		CompletableFuture<GetResponse> getFuture = kvClient.get(ByteSequence.from(key.getBytes()),
				GetOption.builder().isPrefix(true).build());
		return getFuture.get(10, TimeUnit.SECONDS).getKvs();
	}

	/**
	 * The entry is removed by etcd once lease id expires, so the service record disappears shortly
	 * after its keep-alive stops.
	 */
	public static void putKVWithLeaseId(String key, String value, long id)
			throws InterruptedException, ExecutionException, TimeoutException
	{
		KV kvClient = EtcdUtils.client.getKVClient();
		CompletableFuture<PutResponse> putFuture = kvClient
				.put(ByteSequence.from(key.getBytes()),
						ByteSequence.from(value.getBytes()), PutOption.builder().withLeaseId(id).build());
		putFuture.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Deletes the exact key only; deleting an absent key is no error.
	 */
	public static void deleteKV(String key)
			throws InterruptedException, ExecutionException, TimeoutException
	{
		KV kvClient = EtcdUtils.client.getKVClient();
		CompletableFuture<DeleteResponse> deleteFuture = kvClient.delete(ByteSequence.from(key.getBytes()));
		deleteFuture.get(10, TimeUnit.SECONDS);
	}

	/**
	 * May return null, before initClient or after destroy or restart.
	 */
	public static Client getClient()
	{
		return EtcdUtils.client;
	}

	public static AtomicInteger getRuleCount()
	{
		return ruleCount;
	}

}
