package kd.bos.sample;

/** 测试样例：未标注SdkPlugin的平台类 */
public class PlainSdk {
}
