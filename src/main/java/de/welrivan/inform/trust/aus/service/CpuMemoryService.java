/*
 * Samples CPU time from /proc and memory figures from ActivityManager, and forwards them to
 * SensorService as intent start commands. Every start command launches two background tasks.
 * AsyncCpuTask sends one intent per running app process whose CPU counter grew over a one-second
 * window, with that process's PSS memory. AsyncResourceTask sends one intent with system free
 * memory, the low-memory flag and threshold, and the overall CPU load from getCpuLoad. Both tasks
 * use the ActivityManager cached in onCreate.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.IBinder;

import de.welrivan.inform.trust.aus.metadata.AppInfo;
import de.welrivan.inform.trust.aus.util.DateUtil;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that measures the CPU load and memory usage of the device and of the
 * running processes and reports them to the SensorService.
 */
public class CpuMemoryService extends Service {

	public static final String	MEMORY_AVAILABLE	= "MEMORY_AVAILABLE";
	public static final String	MEMORY_LOW			= "MEMORY_LOW";
	public static final String	MEMORY_TRESHOLD		= "MEMORY_TRESHOLD";
	public static final String	CPU_LOAD			= "CPU_LOAD";

	ActivityManager				amgr;
	PackageManager				pmgr;

	/**
	 * Sampling window in milliseconds used by both getCpuLoad and AsyncCpuTask; each blocks its
	 * worker thread this long between its two reads.
	 */
	private static final int	CPU_SLEEPTIME		= 1000;

	@Override
	public void onCreate() {
		super.onCreate();
		this.amgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		this.pmgr = getPackageManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Every start command launches a fresh pair of tasks, so repeated starts run overlapping
		// samples.
		new AsyncCpuTask().execute();
		new AsyncResourceTask().execute();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private int[] getRunningTasks() {
		List<ActivityManager.RunningTaskInfo> tasks = this.amgr.getRunningTasks(Integer.MAX_VALUE);
		int[] pids = new int[tasks.size()];
		for (int i = 0; i < tasks.size(); i++) {
			pids[i] = tasks.get(i).id;
		}
		return pids;
	}

	public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
		return this.amgr.getRunningAppProcesses();
	}

	/**
	 * Reads the aggregate cpu line of /proc/stat twice, CPU_SLEEPTIME apart, and returns the
	 * growth of the non-idle counters in percent of all ticks. Returns 0 when nothing changed or
	 * when the file cannot be read or parsed.
	 */
	private float getCpuLoad() {
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");

			String load = reader.readLine();
			// The aggregate line starts with "cpu" and two spaces, so split(" ") leaves an empty
			// token at index 1 and the counters begin at index 2: user 2, nice 3, system 4, idle
			// 5, iowait 6, irq 7, softirq 8.
			String[] toks = load.split(" ");

			long idle1 = Long.parseLong(toks[5]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
					+ Long.parseLong(toks[8]);

			try {
				Thread.sleep(CpuMemoryService.CPU_SLEEPTIME);
			}
			catch (Exception e) {}

			// Rewinds the open file, so the second read starts at the aggregate line again.
			reader.seek(0);
			load = reader.readLine();
			reader.close();

			toks = load.split(" ");

			long idle2 = Long.parseLong(toks[5]);
			long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
					+ Long.parseLong(toks[8]);

			// Unchanged non-idle ticks mean zero load; returning here also prevents dividing by a
			// zero total when no tick passed at all.
			if (cpu1 == cpu2) {
				return 0.0f;
			}

			float cpuTotal = (cpu2 + idle2) - (cpu1 + idle1);
			// The share of non-idle ticks in percent: 100 of 200 ticks in the interval give 50.0.
			float usedLoad = (cpu2 - cpu1) * 100f / cpuTotal;

			return usedLoad;
		}
		catch (Exception ex) {
			return 0.0f;
		}
	}

	/**
	 * Returns cumulative ticks: for a pid above 0, the process's utime plus stime from tokens 13
	 * and 14 of /proc/<pid>/stat, otherwise the same non-idle sum as getCpuLoad. Any read or parse
	 * failure yields 0.
	 */
	private long calcUsage(int pid) {
		try {
			String fpath = "/proc/stat";
			if (pid > 0) {
				fpath = "/proc/" + pid + "/stat";
			}
			long usage = 0;
			RandomAccessFile reader = new RandomAccessFile(fpath, "r");
			String[] toks = reader.readLine().split(" ");
			reader.close();
			if (pid <= 0) {
				usage = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
						+ Long.parseLong(toks[8]);
			}
			else {
				// utime + stime of the process
				usage = Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
			}
			return usage;
		}
		catch (Exception ex) {}
		return 0;

	}

	public class AsyncCpuTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {

		}

		@Override
		protected Void doInBackground(Void... params) {
			float cpuUsage = 0;
			long tmp = 0;
			int mem = 0;

			List<ActivityManager.RunningAppProcessInfo> processes = CpuMemoryService.this.getRunningProcesses();
			int[] pids = new int[processes.size()];
			Debug.MemoryInfo[] memInfos = null;
			long[] cpu1 = new long[processes.size()];
			List<AppInfo> result = new ArrayList<AppInfo>();
			int i = 0;

			// Index i is the same process in cpu1, pids, processes and later memInfos, so the
			// second loop can pair them by position.
			for (ActivityManager.RunningAppProcessInfo pinfo : processes) {
				cpu1[i] = calcUsage(pinfo.pid);
				pids[i] = pinfo.pid;
				i++;
			}

			if (pids.length > 0) {
				// Memory is sampled once, before the sleep. With no processes memInfos stays null,
				// but then the second loop does not run.
				memInfos = CpuMemoryService.this.amgr.getProcessMemoryInfo(pids);
			}

			try {
				Thread.sleep(CpuMemoryService.CPU_SLEEPTIME);
			}
			catch (InterruptedException e1) {}

			for (int j = 0; j < processes.size(); j++) {
				ActivityManager.RunningAppProcessInfo pinfo = processes.get(j);
				tmp = calcUsage(pinfo.pid);
				mem = memInfos[j].getTotalPss();
				// Tick growth over the window is scaled by 0.2, so 15 ticks between the reads give
				// 3.0. Growth of 0, or a failed second read, leaves cpuUsage at or below 0 and the
				// process is skipped.
				cpuUsage = (tmp - cpu1[j]) * 0.2f;
				if (cpuUsage > 0) {
					AppInfo appInfo = new AppInfo();
					appInfo.packageName = pinfo.processName;
					appInfo.cpuUsage = cpuUsage;
					appInfo.memory = mem;
					result.add(appInfo);
				}
			}

			// All intents of one run share a single timestamp taken after sampling.
			String timestamp = DateUtil.getCurrentTimestampXsd();
			for (AppInfo app : result) {
				Intent intent = new Intent("de.welrivan.inform.trust.aus.processor.action.PACKAGE_INFO");
				intent.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP", timestamp);
				intent.putExtra("APP_MEMORY", app.memory);
				intent.putExtra("APP_CPU_USAGE", app.cpuUsage);
				intent.putExtra("APP_PACKAGE_NAME", app.packageName);
				intent.setClass(CpuMemoryService.this.getApplicationContext(), SensorService.class);
				CpuMemoryService.this.getApplicationContext().startService(intent);
			}
			return null;
		}
	}

	public class AsyncResourceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			CpuMemoryService.this.amgr.getMemoryInfo(memInfo);

			float cpu = getCpuLoad();

			String timestamp = DateUtil.getCurrentTimestampXsd();
			Intent intent = new Intent("de.welrivan.inform.trust.aus.processor.action.ACTION_MEMORY_AND_LOAD_INFO");
			intent.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP", timestamp);

			intent.putExtra(CpuMemoryService.MEMORY_AVAILABLE, memInfo.availMem);
			intent.putExtra(CpuMemoryService.MEMORY_LOW, memInfo.lowMemory);
			intent.putExtra(CpuMemoryService.MEMORY_TRESHOLD, memInfo.threshold);

			// CPU_LOAD is attached only when positive, so an idle or unreadable sample shows up as
			// a missing extra rather than 0.
			if (cpu > 0.0f) {
				intent.putExtra(CpuMemoryService.CPU_LOAD, cpu);
			}

			intent.setClass(CpuMemoryService.this.getApplicationContext(), SensorService.class);
			CpuMemoryService.this.getApplicationContext().startService(intent);
			return null;
		}

	}
}
