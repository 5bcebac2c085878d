/*
 * Stand-in for the IPU basic library's NonJavaDoc, which can't be had here: a marker annotation.
 */
package com.ai.ipu.basic.doc;

/**
 * 标记不生成javadoc的类
 */
public @interface NonJavaDoc {
}
