/*
 * Singleton that reads the JVM's platform OperatingSystemMXBean; each call asks the operating
 * system afresh, and nothing is cached.
 */
package com.i2.dtov2.etcd;

import java.lang.management.ManagementFactory;

/**
 * The load figures a node publishes with its service entry: CPU load of the machine and the share
 * of physical memory in use, each as a fraction between 0 and 1.
 */
public class Monitor
{
	private static final Monitor INSTANCE = new Monitor();

	private final com.sun.management.OperatingSystemMXBean os;

	private Monitor()
	{
		os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	public static Monitor getInstance()
	{
		return INSTANCE;
	}

	public double getProcessorLoad()
	{
		double load = os.getCpuLoad();
		// getCpuLoad returns a negative value when the load is unavailable, and that case reads as
		// 0.
		return load < 0 ? 0 : load;
	}

	public double getMemoryLoad()
	{
		long total = os.getTotalMemorySize();
		// A total of 0 or less gives 0 rather than dividing by it. For example, 16 GiB in total
		// with 4 GiB free gives 0.75.
		if (total <= 0)
		{
			return 0;
		}
		return (double) (total - os.getFreeMemorySize()) / total;
	}
}
