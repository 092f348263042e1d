/*
 * Measures CPU use of running app processes and reports each busy one to SensorService. Each start
 * command runs an AsyncCpuTask, which reads every process's cumulative CPU counter from /proc,
 * sleeps one second, reads again and scales the difference. Processes with a positive result each
 * get their own intent, all sharing one timestamp. amgr is set in onCreate, which the system runs
 * before any start command.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;

import de.welrivan.inform.trust.aus.metadata.AppInfo;
import de.welrivan.inform.trust.aus.util.DateUtil;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class CpuService extends Service {

	private static final int CPU_SLEEPTIME = 1000;
	ActivityManager amgr;
	PackageManager pmgr;

	@Override
	public void onCreate() {
		super.onCreate();

		amgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		pmgr = getPackageManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Each call starts a new task, so repeated start commands sample in parallel.
		// START_NOT_STICKY keeps the system from recreating the service by itself after it is
		// killed.
		new AsyncCpuTask().execute(new Void[1]);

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

	/**
	 * Collects the id field of each running task, which is a task id rather than a process id.
	 */
	private int[] getRunningTasks() {
		List<ActivityManager.RunningTaskInfo> tasks = amgr.getRunningTasks(Integer.MAX_VALUE);
		int[] pids = new int[tasks.size()];
		for (int i = 0; i < tasks.size(); i++) {
			pids[i] = tasks.get(i).id;
		}
		return pids;
	}

	public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
		return amgr.getRunningAppProcesses();
	}

	/**
	 * Reads one counter twice, CPU_SLEEPTIME apart, and scales the growth by 0.2: 1000 then 1050
	 * ticks give 50 × 0.2 = 10.0. A pid of zero or less reads the first line of /proc/stat instead
	 * of /proc/<pid>/stat. Any exception yields 0.0.
	 */
	private float getCpuUsage(int pid) {
		float f = 0.0f;
		try {
			String stat;
			if (pid <= 0) {
				stat = "/proc/stat";
			} else {
				stat = "/proc/" + pid + "/stat";
			}
			RandomAccessFile reader = new RandomAccessFile(stat, "r");
			String load = reader.readLine();
			String[] toks = load.split(" ");

			long idle1 = 0, cpu1 = 0;
			if (pid <= 0) {
				// Tokens 2 to 4 and 6 to 8 are summed and token 5 is kept apart. The double space
				// after the leading "cpu" label makes token 1 empty.
				idle1 = Long.parseLong(toks[5]);
				cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
						+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			} else {
				// Tokens 13 and 14 of a process stat line are its user and system CPU time in
				// clock ticks.
				cpu1 = Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
			}

			try {
				Thread.sleep(CPU_SLEEPTIME);
			} catch (Exception e) {
			}

			reader.seek(0);
			load = reader.readLine();
			reader.close();
			toks = load.split(" ");

			long idle2 = 0, cpu2 = 0;
			if (pid <= 0) {
				idle2 = Long.parseLong(toks[5]);
				cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
						+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			} else {
				cpu2 = Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
			}

			if (cpu1 == cpu2) {
				f = 0.0f;
			} else {
				float totalusage, appratio;
				totalusage = (cpu2 + idle2) - (cpu1 + idle1);
				appratio = cpu2 - cpu1;
				f = appratio * 0.2f;
			}
			return f;
		} catch (Exception e) {
			return 0.0f;
		}
	}

	/**
	 * Takes a single reading of the same counter, with the same pid rule and token layout. Any
	 * failure gives 0.
	 */
	private long calcUsage(int pid) {
		try {
			String stat;
			if (pid <= 0) {
				stat = "/proc/stat";
			} else {
				stat = "/proc/" + pid + "/stat";
			}
			RandomAccessFile reader = new RandomAccessFile(stat, "r");
			String load = reader.readLine();
			String[] toks = load.split(" ");

			long cpu = 0;
			if (pid <= 0) {
				cpu = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6])
						+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			} else {
				cpu = Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
			}
			reader.close();
			return cpu;
		} catch (Exception e) {
			return 0;
		}
	}

	public class AsyncCpuTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... params) {

			List<ActivityManager.RunningAppProcessInfo> processes = getRunningProcesses();
			long[] cpu1 = new long[processes.size()];
			List<AppInfo> result = new ArrayList<AppInfo>();
			int i = 0;

			for (ActivityManager.RunningAppProcessInfo pinfo : processes) {
				cpu1[i] = calcUsage(pinfo.pid);
				i++;
			}

			try {
				Thread.sleep(CPU_SLEEPTIME);
			} catch (InterruptedException e) {
			}

			int j = 0;
			// j walks the list in the first pass's order, so cpu1[j] is this process's earlier
			// reading. For example, 300 then 320 ticks give 4.0 and are kept, while a result of 0
			// or less is dropped.
			for (ActivityManager.RunningAppProcessInfo pinfo : processes) {
				long tmp = calcUsage(pinfo.pid);
				float res = (tmp - cpu1[j]) * 0.2f;
				if (res > 0.0f) {
					AppInfo appInfo = new AppInfo();
					appInfo.packageName = pinfo.processName;
					appInfo.cpuUsage = res;
					result.add(appInfo);

					System.err.println("AsyncCpuTask: " + appInfo.packageName + " (" + res + ")");
				}
				j++;
			}

			String timestamp = DateUtil.getCurrentTimestampXsd();
			for (AppInfo app : result) {
				Intent intent = new Intent("de.welrivan.inform.trust.aus.processor.action.PACKAGE_INFO");
				intent.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP", timestamp);
				intent.putExtra("APP_CPU_USAGE", app.cpuUsage);
				intent.putExtra("APP_PACKAGE_NAME", app.packageName);
				intent.setClass(getApplicationContext(), SensorService.class);
				getApplicationContext().startService(intent);
				System.err.println("Starting service for cpu usage");
			}

			return null;
		}
	}
}
