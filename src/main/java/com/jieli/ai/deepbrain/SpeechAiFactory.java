/*
 * Acts as the NLU handler that turns a cloud command into a SpeechAiResult. onHandler reads the
 * CommandData carried by the DomainResult and picks an Instruction from the intent string. It
 * attaches a music list, target or URL and hands the result to the listener synchronously. It also
 * holds the ASR and TTS engines it was built with, which default to the library implementations.
 * Because isHandlerNluResult returns false, semantic processing is left to the cloud.
 */
package com.jieli.ai.deepbrain;

import android.content.Context;
import android.text.TextUtils;

import com.jieli.ai.deepbrain.internal.json.meta.response.CommandData;
import com.jieli.jlAI.bean.DomainResult;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.NavigationBean;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.impl.baidu.asr.BaiduAsrActionImpl;
import com.jieli.jlAI.impl.baidu.tts.BaiduTtsActionImpl;
import com.jieli.jlAI.interfaces.INluHandler;
import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.tts.TtsAction;

import java.util.List;

/**
 * 深度大脑语音工厂：持有识别、合成引擎，并把云端指令数据转成 SpeechAiResult
 */
public class SpeechAiFactory implements INluHandler {

    private AsrAction asrAction;
    private TtsAction ttsAction;

    /**
     * The context is not stored; neither constructor uses it.
     */
    public SpeechAiFactory(Context context) {
        this(context, new BaiduAsrActionImpl(), new BaiduTtsActionImpl());
    }

    public SpeechAiFactory(Context context, AsrAction asrAction, TtsAction ttsAction) {
        this.asrAction = asrAction;
        this.ttsAction = ttsAction;
    }

    public AsrAction getAsrAction() {
        return asrAction;
    }

    public TtsAction getTtsAction() {
        return ttsAction;
    }

    /**
     * @return false：识别文本交给云端语义处理
     */
    @Override
    public boolean isHandlerNluResult() {
        return false;
    }

    /**
     * 指令码（commandCode）对应 BaseSpeechAiHandler.handlerAiResult 的指令；缺少所需资源或对象时 result 为 0，
     * 其它指令码只播报应答文本
     */
    @Override
    public void onHandler(DomainResult domainResult, HandlerResultListener listener) {
        // The cast assumes the domain result's object is a CommandData; any other type throws
        // ClassCastException before the listener is called.
        CommandData data = (CommandData) domainResult.getObject();
        // Every result starts as type 5 with result 1 and the reply text as its message. Failing
        // branches only flip result to 0 and keep that message.
        SpeechAiResult result = new SpeechAiResult();
        result.setType(5);
        result.setResult(1);
        result.setMessage(data.getText());
        List<JL_Music> musicList = data.getLinkResources();
        String target = data.getTarget();
        Instruction instruction = null;
        // String.valueOf turns a null intent into "null", which reaches default instead of
        // throwing in the switch. Unknown intents leave instruction null, so only the message goes
        // out.
        switch (String.valueOf(domainResult.getIntent())) {
            case "resume":
                instruction = new Instruction(0);
                break;
            case "pause":
                instruction = new Instruction(4);
                break;
            case "prev":
                instruction = new Instruction(5);
                break;
            case "next":
                instruction = new Instruction(6);
                break;
            case "volume_up":
                instruction = new Instruction(19);
                break;
            case "volume_down":
                instruction = new Instruction(20);
                break;
            case "play"://播放列表
            case "search"://播放搜索结果中的第一首
                if (musicList == null || musicList.isEmpty()) {
                    result.setResult(0);
                    break;
                }
                // Both intents share the empty-list check. For example, "search" with three songs
                // gives instruction 62 carrying all three, and the same list also becomes the
                // result object.
                instruction = new Instruction("play".equals(domainResult.getIntent()) ? 26 : 62);
                instruction.setObject(musicList);
                result.setObject(musicList);
                break;
            case "call":
            case "open_app":
                if (TextUtils.isEmpty(target)) {
                    result.setResult(0);
                    break;
                }
                // call maps to 66 and open_app to 73. The target string is the instruction's
                // object, and the result object stays unset.
                instruction = new Instruction("call".equals(domainResult.getIntent()) ? 66 : 73);
                instruction.setObject(target);
                break;
            case "navigate":
                // Navigate has no empty check, so a null target still yields instruction 80 and a
                // NavigationBean holding null.
                instruction = new Instruction(80);
                result.setObject(new NavigationBean(1, target));
                break;
            case "read"://朗读：先说标题，文本再由指令 74 带 logo 播报一次
                if (TextUtils.isEmpty(target)) {
                    result.setResult(0);
                    break;
                }
                // Message and object are swapped relative to the other intents: the target becomes
                // the message and the reply text rides on instruction 74.
                instruction = new Instruction(74);
                instruction.setObject(data.getText());
                result.setMessage(target);
                break;
            case "play_audio"://短音频：资源中第一段的地址
                if (musicList == null || musicList.isEmpty()) {
                    result.setResult(0);
                    break;
                }
                instruction = new Instruction(68);
                // Only the first resource's URL is sent; the remaining entries are ignored.
                instruction.setObject(musicList.get(0).getUrl());
                break;
            default:
                break;
        }
        // Any branch that set result 0 also gets code -1. Its instruction stays null because the
        // break came before one was created.
        if (result.getResult() == 0) {
            result.setCode(-1);
        }
        result.setInstruction(instruction);
        listener.onResult(result);
    }
}
