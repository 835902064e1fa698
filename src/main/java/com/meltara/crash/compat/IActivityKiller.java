/*
 * Callbacks that finish an activity at launch, resume, pause or stop, given a Message.
 */
package com.meltara.crash.compat;

import android.os.Message;

public interface IActivityKiller
{
	void finishLaunchActivity(Message message);

	void finishResumeActivity(Message message);

	void finishPauseActivity(Message message);

	void finishStopActivity(Message message);
}
