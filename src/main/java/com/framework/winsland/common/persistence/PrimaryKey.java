package com.framework.winsland.common.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 功能: ORM 对象主键标注
 */
@Retention(RetentionPolicy.RUNTIME )
@Target({ElementType.FIELD})
public @interface PrimaryKey {

}
