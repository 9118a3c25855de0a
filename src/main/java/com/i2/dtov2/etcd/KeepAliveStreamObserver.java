/*
 * gRPC observer handed to a lease keep-alive; each response is only logged at debug level. On
 * error, a registration lease calls EtcdUtils.registry() to register the node again, but only
 * while EtcdUtils still has a client, so nothing is registered once the client is gone. A lock
 * lease only logs the error.
 */
package com.i2.dtov2.etcd;

import io.etcd.jetcd.lease.LeaseKeepAliveResponse;
import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes the keep-alive of an etcd lease. For the lease of the service registration
 * (registration = true) a failed keep-alive means the node's entry and lease are gone, so the node
 * registers again while its client is still open; for a lock lease it is only logged.
 */
public class KeepAliveStreamObserver implements StreamObserver<LeaseKeepAliveResponse>
{
	private static final Logger logger = LoggerFactory.getLogger(KeepAliveStreamObserver.class);

	private final boolean registration;

	public KeepAliveStreamObserver(boolean registration)
	{
		this.registration = registration;
	}

	@Override
	public void onNext(LeaseKeepAliveResponse response)
	{
		logger.debug("lease {} kept alive, ttl {}", Long.toHexString(response.getID()), response.getTTL());
	}

	@Override
	public void onError(Throwable throwable)
	{
		logger.error("lease keep-alive failed: {}", throwable.getMessage());
		if (registration && EtcdUtils.getClient() != null)
		{
			EtcdUtils.registry();
		}
	}

	@Override
	public void onCompleted()
	{
		logger.debug("lease keep-alive completed");
	}
}
