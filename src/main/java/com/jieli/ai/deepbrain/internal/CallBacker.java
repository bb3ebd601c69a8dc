package com.jieli.ai.deepbrain.internal;

import android.os.Handler;
import android.os.Looper;

import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.SpeechAiListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把语音回调分发给所有注册的监听者，在主线程回调
 */
public class CallBacker implements SpeechAiListener {

    private interface Event {
        void send(SpeechAiListener listener);
    }

    private final List<SpeechAiListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean registerSpeechAiListener(SpeechAiListener listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean unregisterSpeechAiListener(SpeechAiListener listener) {
        return listeners.remove(listener);
    }

    private void dispatch(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpeechAiListener listener : listeners) {
                    event.send(listener);
                }
            }
        });
    }

    @Override
    public void changeAsrStatus(final int status) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.changeAsrStatus(status);
            }
        });
    }

    @Override
    public void onAsrAudio(final byte[] data, final int offset, final int length) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onAsrAudio(data, offset, length);
            }
        });
    }

    @Override
    public void onAsrVolume(final int volume, final int level) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onAsrVolume(volume, level);
            }
        });
    }

    @Override
    public void onAsrFinishError(final AISpeechError error) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onAsrFinishError(error);
            }
        });
    }

    @Override
    public void onAsrResult(final String text) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onAsrResult(text);
            }
        });
    }

    @Override
    public void handlerNluResult(final NluResult nluResult) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.handlerNluResult(nluResult);
            }
        });
    }

    @Override
    public void onSpeechAiResult(final SpeechAiResult result) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onSpeechAiResult(result);
            }
        });
    }

    @Override
    public void onWakeUpSuccess(final String wakeupWord) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onWakeUpSuccess(wakeupWord);
            }
        });
    }

    @Override
    public void onWakeUpError(final AISpeechError error) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onWakeUpError(error);
            }
        });
    }

    @Override
    public void onWakeUpStop() {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onWakeUpStop();
            }
        });
    }

    @Override
    public void onWakeUpAudio(final byte[] data, final int offset, final int length) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onWakeUpAudio(data, offset, length);
            }
        });
    }

    @Override
    public void onSpeechStatus(final int status, final String speakId) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onSpeechStatus(status, speakId);
            }
        });
    }

    @Override
    public void onSpeechProgress(final String speakId, final int progress) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onSpeechProgress(speakId, progress);
            }
        });
    }

    @Override
    public void onSpeechError(final String speakId, final AISpeechError error) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onSpeechError(speakId, error);
            }
        });
    }

    @Override
    public void onSynthesizeStatus(final int status, final String speakId) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onSynthesizeStatus(status, speakId);
            }
        });
    }

    @Override
    public void onSynthesizeProgress(final String speakId, final byte[] data, final int progress) {
        dispatch(new Event() {
            public void send(SpeechAiListener l) {
                l.onSynthesizeProgress(speakId, data, progress);
            }
        });
    }
}
