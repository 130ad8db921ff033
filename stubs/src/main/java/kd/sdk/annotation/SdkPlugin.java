package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替身（stand-in）：代替苍穹平台SDK的SdkPlugin注解，平台SDK不在此构建中。
 * 标注在平台类上，表示该类属于可供二次开发引用的SDK。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkPlugin {
}
