package com.framework.winsland.common.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 功能: 忽略字段，如果不想将此字段写入数据库，则加上此注解。
 */
@Retention(RetentionPolicy.RUNTIME )
@Target({ElementType.FIELD})
public @interface Ignore {

}
