package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's shared per-context flags that every danmaku carries (the
 * library is not served). The flags only steer the real library's re-measuring and filtering.
 */
public class GlobalFlagValues {
}
