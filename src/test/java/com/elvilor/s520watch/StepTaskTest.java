/*
 * Publishes step tasks from the map's walk button and plays the watch's side by editing the
 * watch's stored Config on the test server. The published target and reward land in that Config.
 * The task page polls it for progress and the reward. A running task keeps the other task buttons
 * disabled until it ends or is cancelled. An offline watch gets no task.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parent-child step task from the map's walk button. */
@RunWith(RobolectricTestRunner.class)
public class StepTaskTest {

	private Phone phone;

	/**
	 * Returns the JSONObject held in the server's state itself, so puts on it change what the
	 * server answers; callers lock the server while writing.
	 */
	private JSONObject config(String watch) throws Exception {
		return Phone.server().getState().getJSONObject("Watches").getJSONObject(watch).getJSONObject("Config");
	}

	/** Picks a task on the task page and publishes it with this reward. */
	private void publish(int task, String reward) throws Exception {
		phone.tap(task);
		phone.type(R.id.editText_name, reward);
		phone.tap(R.id.button_sure);
		// Gives the publish request and its reply 1000 ms.
		phone.run(1000);
	}

	/** Publishes the normal task and goes back to the task page, which learns from the watch that it runs. */
	private void runNormalTask() throws Exception {
		phone.tap(R.id.imageButton_walk);
		publish(R.id.isssue_normal_task, "a book");
		phone.tap(R.id.imageButton_return);
		// only the running task's button stays enabled
		assertTrue(phone.waitFor(() -> !phone.view(R.id.isssue_simple_task).isEnabled()));
	}

	@Test
	public void publishedTaskRunsToItsReward() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.tap(R.id.imageButton_walk);
		publish(R.id.isssue_simple_task, "ice cream");
		JSONObject config = config(Phone.LOGIN);
		// The simple task's target is 3000 steps.
		assertEquals(3000, config.getInt("TargetStepCount"));
		assertEquals("ice cream", config.getString("Reward"));
		assertTrue(phone.waitFor(() -> phone.text(R.id.tv_task_step).equals("3000")));
		synchronized (Phone.server()) {
			config.put("FinishStepCount", 1500);
		}
		// 1500 of 3000 steps is drawn as 50%.
		assertTrue(phone.waitFor(() -> phone.drawn(R.id.pb_task_progress).contains("50%")));
		// the count passes the target between two polls
		synchronized (Phone.server()) {
			// 3120 overshoots the 3000 target, so the finish must be detected by passing the
			// target, not by an exact match.
			config.put("FinishStepCount", 3120);
		}
		assertTrue(phone.waitFor(() -> phone.view(R.id.btn_cash_rewards) != null));
		((ViewGroup) phone.view(R.id.layout_fragment_listitem)).getChildAt(0).performClick();
		phone.run(300);
		assertTrue(phone.screen().contains(phone.app.getString(R.string.tips_task_reward) + "ice cream"));
	}

	@Test
	public void runningTaskSkipsTheRewardUntilCancelled() throws Exception {
		phone = new Phone();
		phone.logIn();
		runNormalTask();
		phone.tap(R.id.isssue_normal_task);
		// 6000 is the normal task's target, shown again for the running task.
		assertTrue(phone.waitFor(() -> phone.text(R.id.tv_task_step).equals("6000")));
		phone.tap(R.id.imageButton_setting);
		assertTrue(phone.waitFor(() -> phone.view(R.id.isssue_simple_task) != null));
		// After the setting button, the server reply 0 is toasted, and the stored Config no longer
		// has a task running.
		assertTrue(phone.screen().contains("[toast] 0"));
		assertFalse(config(Phone.LOGIN).getBoolean("IsPerdometerRunning"));
		long n = Phone.calls("GetSHX520_Config");
		// Waits for two more Config polls so the page has seen that no task runs; the wait's
		// result is not asserted.
		phone.waitFor(() -> Phone.calls("GetSHX520_Config") > n + 1);
		phone.tap(R.id.isssue_normal_task);
		// With no task running, the normal task shows the reward entry instead of the step count.
		assertTrue(phone.waitFor(() -> phone.screen().contains(phone.app.getString(R.string.task_reward))));
		assertTrue(phone.view(R.id.tv_task_step) == null);
	}

	@Test
	public void endedTaskEnablesEveryTaskAgain() throws Exception {
		phone = new Phone();
		phone.logIn();
		runNormalTask();
		synchronized (Phone.server()) {
			// The watch reports its task as ended.
			config(Phone.LOGIN).put("IsPerdometerRunning", false);
		}
		assertTrue(phone.waitFor(() -> phone.view(R.id.isssue_simple_task).isEnabled() && phone.view(R.id.isssue_hard_task).isEnabled()));
	}

	@Test
	public void offlineWatchGetsNoTask() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.pickWatch(1);
		phone.tap(R.id.imageButton_walk);
		publish(R.id.isssue_simple_task, "ice cream");
		assertTrue(phone.screen().contains(phone.app.getString(R.string.tips_device_no_online)));
		// Only the offline watch's Config is checked: it must still show no task running.
		assertFalse(config("352000100067890").getBoolean("IsPerdometerRunning"));
		assertTrue(phone.view(R.id.tv_task_step) == null);
	}

	@After
	public void close() {
		phone.close();
	}
}
