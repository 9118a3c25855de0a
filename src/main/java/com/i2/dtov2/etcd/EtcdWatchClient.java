/*
 * Runs a prefix watch on the rule keys and turns each batch of events into updates of
 * RuleManager's cache. The gRPC listener only hands each response to one daemon worker thread, so
 * events are handled one at a time and in the order they arrive. Meanwhile the calling thread
 * waits on a latch that the watch's error or completion releases. It also checks every five
 * seconds whether EtcdUtils still holds the same client. When the wait ends, the watcher is closed
 * and the worker is shut down, so an instance watches only once.
 */
package com.i2.dtov2.etcd;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.manager.RuleManager;
import com.i2.util.I2ExceptionUtils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the rules (/rule/&lt;ruleId&gt;) the other nodes of the cluster change, once this node is
 * registered: a deleted rule leaves this node's cache (and its schedule); a rule rewritten elsewhere
 * is read again when this node holds a copy it does not own. A node's claims (/synchost_info/) stay
 * while it is down, so it loads its rules again when it registers again.
 * watch() blocks until the watch ends or EtcdUtils has another client; callers run it in a thread.
 */
public class EtcdWatchClient
{
	private static final Logger logger = LoggerFactory.getLogger(EtcdWatchClient.class);

	private final Client client;

	/** Events are handled off the client's event loop, because handling them calls etcd again. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
	{
		Thread thread = new Thread(r, "etcd-watch-worker");
		thread.setDaemon(true);
		return thread;
	});

	public EtcdWatchClient(Client client)
	{
		this.client = client;
	}

	public void watch()
	{
		if (client == null)
		{
			logger.warn("no etcd client, nothing to watch");
			return;
		}
		// Counted down by the listener's error or completion callback; the loop below also leaves
		// on its own once the client has been replaced.
		CountDownLatch ended = new CountDownLatch(1);
		Watch watch = client.getWatchClient();
		WatchOption prefix = WatchOption.builder().isPrefix(true).build();
		Watch.Listener ruleListener = Watch.listener(
				response -> worker.execute(() -> onRuleEvents(response)),
				error -> onWatchEnd(error, ended), ended::countDown);
		Watch.Watcher ruleWatcher = watch.watch(bytes(DtoConstant.ETCD_RULE_PREFIX), prefix, ruleListener);
		logger.info("watching etcd rules");
		try
		{
			// A restart or key reset closes this client and opens another; the watch ends with it.
			while (!ended.await(5, TimeUnit.SECONDS))
			{
				// Each turn waits at most 5 s, so a replaced client is noticed within about five
				// seconds even if no callback ends the watch.
				if (EtcdUtils.getClient() != client)
				{
					break;
				}
			}
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		} finally
		{
			closeQuietly(ruleWatcher);
			// After shutdown the worker takes no new tasks, so this instance cannot watch again;
			// tasks already queued still run.
			worker.shutdown();
			logger.info("etcd watch ended");
		}
	}

	private void onRuleEvents(WatchResponse response)
	{
		for (WatchEvent event : response.getEvents())
		{
			String key = event.getKeyValue().getKey().toString(StandardCharsets.UTF_8);
			// The rule id is the text after the first occurrence of the prefix: with the prefix
			// /rule/, the key /rule/abc gives abc.
			String ruleId = key.substring(key.indexOf(DtoConstant.ETCD_RULE_PREFIX) + DtoConstant.ETCD_RULE_PREFIX.length());
			try
			{
				RuleManager ruleManager = RuleManager.getInstance();
				// Rules this node does not cache are ignored, so events for other nodes' rules
				// change nothing here.
				if (ruleManager.getRule(ruleId) == null)
				{
					continue;
				}
				if (event.getEventType() == WatchEvent.EventType.DELETE)
				{
					logger.info("rule {} deleted in the cluster, dropping it here", ruleId);
					// true also removes the rule's schedule, so no further run starts here.
					ruleManager.delRuleFromCacheOnly(ruleId, true);
				} else if (event.getEventType() == WatchEvent.EventType.PUT && !ownsRule(ruleId))
				{
					logger.info("rule {} changed in the cluster, reading it again", ruleId);
					// Only a copy this node does not own is refreshed; loadRuleFromEtcdById keeps
					// the cached run state when it replaces the rule.
					ruleManager.loadRuleFromEtcdById(ruleId);
				}
			} catch (Exception e)
			{
				// A failure on one event is logged, and the rest of the batch still goes on.
				logger.error(I2ExceptionUtils.filterExceptionMsg(e, EtcdWatchClient.class.getName()));
			}
		}
	}

	private boolean ownsRule(String ruleId) throws Exception
	{
		// One extra etcd read for each PUT. Ownership holds only when the claim key exists, the
		// config is loaded and the stored synchost id matches exactly.
		List<KeyValue> claim = EtcdUtils.getKV(DtoConstant.ETCD_RULE_SYNCHOST_INFO + ruleId);
		EtcdConfig config = EtcdUtils.getEtcdConfig();
		return !claim.isEmpty() && config != null
				&& claim.get(0).getValue().toString(StandardCharsets.UTF_8).equals(config.getSynchostId());
	}

	private void onWatchEnd(Throwable error, CountDownLatch ended)
	{
		logger.error("etcd watch failed: {}", error.getMessage());
		// Releases the wait in watch(), so its finally block closes the watcher.
		ended.countDown();
	}

	private static void closeQuietly(Watch.Watcher watcher)
	{
		try
		{
			watcher.close();
		} catch (Exception ignored)
		{
		}
	}

	private static ByteSequence bytes(String key)
	{
		return ByteSequence.from(key, StandardCharsets.UTF_8);
	}
}
