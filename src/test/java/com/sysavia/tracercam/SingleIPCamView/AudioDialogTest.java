/*
 * Builds AudioDialog twice on a SingleIPCamViewOnlyLive host and keeps the status its result
 * callback gets in a one-element array. Built with true, true, false, a click on chat_push then
 * save reports 1 and closes the dialog; built with false, true, false, chat_push is invisible, and
 * a click on audio_push then save reports 0.
 */
package com.sysavia.tracercam.SingleIPCamView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.sysavia.tracercam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 21: SingleIPCamViewOnlyLive started by Intent, hosting the audio dialog, which reports the toggled choice. */
@RunWith(RobolectricTestRunner.class)
public class AudioDialogTest {

    @Test
    public void saveReportsListenAndTalkAsToggled() {
        SingleIPCamViewOnlyLive host = Robolectric.buildActivity(SingleIPCamViewOnlyLive.class).setup().get();
        // Starts at -1, so a callback that never ran fails both asserts.
        int[] status = {-1};
        AudioDialog twoWay = new AudioDialog(host, true, true, false);
        twoWay.setDialogResult(s -> status[0] = s);
        twoWay.show();
        twoWay.findViewById(R.id.chat_push).performClick();
        twoWay.findViewById(R.id.saveButton).performClick();
        assertEquals(1, status[0]);
        assertFalse(twoWay.isShowing());

        AudioDialog listenOnly = new AudioDialog(host, false, true, false);
        listenOnly.setDialogResult(s -> status[0] = s);
        listenOnly.show();
        assertEquals(View.INVISIBLE, listenOnly.findViewById(R.id.chat_push).getVisibility());
        listenOnly.findViewById(R.id.audio_push).performClick();
        listenOnly.findViewById(R.id.saveButton).performClick();
        assertEquals(0, status[0]);
    }
}
