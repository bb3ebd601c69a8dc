/*
 * Implements ISpeechAiFunc on top of a SpeechAiFactory. Control calls go straight to the factory's
 * recognition and synthesis engines, and engine callbacks become SpeechAiListener events posted to
 * the main thread. A final recognition result is sent to listeners and then, on a new worker
 * thread, to MusicResource.understand. Its SemanticResult is reported raw through
 * handlerNluResult, wrapped in a DomainResult and passed to SpeechAiFactory.onHandler, whose
 * SpeechAiResult is dispatched as onSpeechAiResult.
 */
package com.jieli.jl_ai_oldtree;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.DomainResult;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.interfaces.asr.AsrCallback;
import com.jieli.jlAI.interfaces.tts.TtsCallback;
import com.jieli.jlAI.util.CommonUtil;
import com.jieli.jlAI.util.Debug;
import com.jieli.jl_ai_oldtree.util.DescUtil;
import com.oldtree.talk.MusicResource;
import com.oldtree.talk.SemanticResult;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 老树平台 Ai 管理类：识别与合成通过工厂的引擎，识别文本交给老树语义服务，结果由工厂转换后回调
 */
public class SpeechAiManager implements ISpeechAiFunc {
    /**
     * Passed as the timeout argument of each understand call.
     */
    private static final int NLU_TIMEOUT = 10 * 1000;

    /**
     * Log tag; the speak and synthesize parameters, also named tag, shadow it inside those
     * methods.
     */
    private String tag = getClass().getSimpleName();
    private Context mContext;
    private String mKey;
    private SpeechAiFactory mSpeechAiFactory;
    /**
     * CopyOnWriteArrayList lets register and unregister run while callback iterates on the main
     * thread, without ConcurrentModificationException.
     */
    private List<SpeechAiListener> mListeners = new CopyOnWriteArrayList<>();
    //回调统一在主线程
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * One listener method call, which callback applies to every registered listener.
     */
    private interface ListenerCall {
        void call(SpeechAiListener listener);
    }

    /**
     * Callbacks are set before init, so any event an engine raises during init already reaches
     * this manager. The factory must supply non-null engines, since they are used without checks
     * here.
     */
    public SpeechAiManager(Context context, String key, SpeechAiFactory factory) {
        // Publishes the application context through CommonUtil.getContext.
        CommonUtil.setMainContext(context);
        mContext = context;
        mKey = key;
        mSpeechAiFactory = factory;
        mSpeechAiFactory.getAsrAction().setAsrCallback(mAsrCallback);
        mSpeechAiFactory.getTtsAction().setTtsCallback(mTtsCallback);
        mSpeechAiFactory.getAsrAction().init();
        mSpeechAiFactory.getTtsAction().init();
        //AI语音初始化完成，发现页据此加载资源
        context.sendBroadcast(new Intent("com.jieli.aimate.ai_speech_init_finish"));
    }

    /**
     * Posts one task to the main looper. The listener list is read when the task runs, so a
     * listener added after posting but before running still gets the event, and release drops
     * tasks that have not run yet.
     */
    private void callback(ListenerCall call) {
        mHandler.post(() -> {
            for (SpeechAiListener listener : mListeners) {
                call.call(listener);
            }
        });
    }

    @Override
    public boolean registerSpeechAiListener(SpeechAiListener speechAiListener) {
        // Rejects null and duplicates; returns true only when the listener was newly added.
        return speechAiListener != null && !mListeners.contains(speechAiListener) && mListeners.add(speechAiListener);
    }

    @Override
    public boolean unregisterSpeechAiListener(SpeechAiListener speechAiListener) {
        return mListeners.remove(speechAiListener);
    }

    @Override
    public void startWakeup() {

    }

    @Override
    public void stopWakeup() {

    }

    @Override
    public void startAsr(String asrParam) {
        Log.e(tag, "----------------------begin asr---------------");
        mSpeechAiFactory.getAsrAction().startAsr(asrParam);
    }

    @Override
    public void writeData(byte[] audioData) {
        mSpeechAiFactory.getAsrAction().writeAudioData(audioData);
    }

    @Override
    public void cancelAsr() {
        mSpeechAiFactory.getAsrAction().cancelAsr();
    }

    @Override
    public void stopAsr() {
        mSpeechAiFactory.getAsrAction().stopAsr();
    }

    @Override
    public void speak(String playContent, String tag) {
        mSpeechAiFactory.getTtsAction().speak(playContent, tag);
    }

    @Override
    public void synthesize(String synthesizeText, String tag) {
        // The output path depends only on tag, so two requests with the same tag share one cache
        // file; for example, tag 'a1' gives cacheDir/tts_a1.pcm.
        mSpeechAiFactory.getTtsAction().synthesize(synthesizeText, tag,
                new File(mContext.getCacheDir(), "tts_" + tag + ".pcm").getPath());
    }

    @Override
    public void pauseTts() {
        mSpeechAiFactory.getTtsAction().pauseTts();
    }

    @Override
    public void stopTts() {
        mSpeechAiFactory.getTtsAction().stopTts();
    }

    @Override
    public void resumeTts() {
        mSpeechAiFactory.getTtsAction().resumeTts();
    }

    @Override
    public void release() {
        // Pending main-thread callbacks are dropped first, so no listener is called after the list
        // is cleared.
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        // Synthesis is released before recognition, then the factory releases its alarm task
        // manager; the factory itself must be non-null.
        if (mSpeechAiFactory.getTtsAction() != null)
            mSpeechAiFactory.getTtsAction().release();
        if (mSpeechAiFactory.getAsrAction() != null)
            mSpeechAiFactory.getAsrAction().release();
        mSpeechAiFactory.release();
    }

    /**
     * 识别文本交给老树语义服务（工作线程），回答由工厂转换成 SpeechAiResult
     */
    private void requestNlu(String text) {
        // Null or empty recognized text fails at once with ERR_SPEAK_DESC, without starting a
        // thread or contacting the service.
        if (TextUtils.isEmpty(text)) {
            dispatchSpeechAiResult(SpeechAiFactory.failed(DescUtil.getInstance().getDesc(DescUtil.ERR_SPEAK_DESC)));
            return;
        }
        // Each request gets its own thread, so understand blocks only that thread; results reach
        // listeners through callback on the main thread.
        new Thread(() -> {
            SemanticResult semantic = new MusicResource().understand(mKey, text, NLU_TIMEOUT);
            // A null SemanticResult is reported as a failed SpeechAiResult with a network message,
            // and no handlerNluResult is sent.
            if (semantic == null) {
                Debug.w(tag, "nlu request failed : " + text);
                dispatchSpeechAiResult(SpeechAiFactory.failed("网络好像出了点问题，请检测网络"));
                return;
            }
            NluResult<SemanticResult> nluResult = new NluResult<>();
            nluResult.setParseResult(semantic);
            // Posted before the factory's result is posted, so on the main looper handlerNluResult
            // reaches listeners ahead of onSpeechAiResult.
            callback(l -> l.handlerNluResult(nluResult));
            DomainResult domainResult = new DomainResult();
            domainResult.setDomain(semantic.getDomain());
            domainResult.setIntent(semantic.getIntent());
            domainResult.setScore(1.0);
            domainResult.setObject(semantic);
            // onHandler runs on this worker thread, including its alarm database work;
            // dispatchSpeechAiResult re-posts the result to the main thread.
            mSpeechAiFactory.onHandler(domainResult, this::dispatchSpeechAiResult);
        }, "oldtree nlu").start();
    }

    private void dispatchSpeechAiResult(SpeechAiResult result) {
        // Logs on the calling thread; result must be non-null because getMessage is called here.
        Debug.i(tag, "speech ai result : " + result.getMessage());
        callback(l -> l.onSpeechAiResult(result));
    }

    private AsrCallback mAsrCallback = new AsrCallback() {
        @Override
        public void onVolumeChanged(int volume, byte[] result) {
            // Volume is passed as both volume and level; the raw byte array is not forwarded.
            callback(l -> l.onAsrVolume(volume, volume));
        }

        @Override
        public void onBeginOfAsr() {
            // Begin emits status 1 and then 3 in one posted task, so listeners see them back to
            // back.
            callback(l -> {
                l.changeAsrStatus(1);
                l.changeAsrStatus(3);
            });
        }

        @Override
        public void onEndOfAsr() {
            // End of speech and stop both report status 10.
            callback(l -> l.changeAsrStatus(10));
        }

        @Override
        public void onResult(String result) {
            Log.e(tag, "----------------------asr result--------------" + result);
            // Status 6 and the text go out in one task; requestNlu then runs on this callback's
            // thread.
            callback(l -> {
                l.changeAsrStatus(6);
                l.onAsrResult(result);
            });
            requestNlu(result);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Engine errors get type -1; listeners get the error first, then status 13.
            AISpeechError error = new AISpeechError(-1, errorCode, errorMsg);
            callback(l -> {
                l.onAsrFinishError(error);
                l.changeAsrStatus(13);
            });
        }

        @Override
        public void onCancelOfAsr() {

        }

        @Override
        public void onStopOfAsr() {
            callback(l -> l.changeAsrStatus(10));
        }
    };

    private TtsCallback mTtsCallback = new TtsCallback() {
        @Override
        public void onSpeakBegin(String id) {
            callback(l -> l.onSpeechStatus(8233, id));
        }

        @Override
        public void onSpeakProgress(String audioId, int percent) {
            callback(l -> l.onSpeechProgress(audioId, percent));
        }

        @Override
        public void onSpeakPaused(String id) {
        }

        @Override
        public void onSpeakResumed(String id) {
        }

        @Override
        public void onSpeakCompleted(String id) {
            callback(l -> l.onSpeechStatus(8234, id));
        }

        @Override
        public void onSpeakError(String id, int code, String message) {
            // Type -1, as for recognition errors.
            AISpeechError error = new AISpeechError(-1, code, message);
            callback(l -> l.onSpeechError(id, error));
        }

        @Override
        public void onSynthesizeCompleted(String id, String path) {
            // The saved path is not forwarded; listeners get status 8001 with the id only.
            callback(l -> l.onSynthesizeStatus(8001, id));
        }

        @Override
        public void onSynthesizeError(String id, int code, String message) {
            AISpeechError error = new AISpeechError(-1, code, message);
            // Synthesis errors go through onSpeechError, the same method as playback errors, so
            // listeners tell them apart only by id.
            callback(l -> l.onSpeechError(id, error));
        }
    };
}
