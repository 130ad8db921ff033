package kd.bos.sample;

import kd.sdk.annotation.SdkPlugin;

/** 测试样例：标注了SdkPlugin的平台类 */
@SdkPlugin
public class AnnotatedSdk {
}
