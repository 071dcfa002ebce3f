package com.framework.lanbenor.common.persistence;

import java.util.List;

/**
 * Contract for storing beans of one class in one table. In DataAdapter, query methods return null
 * rather than an empty list when nothing matches or an error occurs, and condition values are
 * taken from a bean's fields by name.
 */
public interface DataCommand {
	
	/**
	 * @explain: 返回所有数据
	 */
	<T> List<T> QueryBeans();
	
	/**
	 * @explain: 根据SQL命令返回查询结果
	 * @param command:执行的SQL命令
	 */
	<T> List<T> QueryBeans(String command);
	
	/**
	 * @explain: 根据实体实际值和字段数组查询数据
	 * @param bean:实体,里面字段的值就是查询的参数
	 * @param fields:要查询的参数的字段名
	 */
	<T> List<T> QueryBeans(Object bean, String[] fields);
	
	/**
	 * @explain: 根据实体实际值和字段数组查询数据,返回指定字段结果
	 * @param bean:实体,里面字段的值就是查询的参数
	 * @param rfields:要返回的查询结果字段,null或空代表返回所有
	 * @param fields:要查询的参数字段
	 */
	<T> List<T> QueryBeans(Object bean,String[] rfields, String[] fields);
	
	/**
	 * @explain: 根据主键查询
	 */
	
	<T> T QueryBeanByPrimaryKey(String primarykey);
	
	/**
	 * @explain:执行SQL命令
	 * @param command: SQL命令
	 */
	boolean Execute(String command);
	
	/**
	 * @explain:插入实体
	 * @param bean: 要插入的对象实体
	 */
	boolean InsertBean(Object bean);
	
	
	/**
	 * @explain:插入实体
	 * @param beans:实体集合
	 */
	
	<T> boolean InsertBeans(List<T> beans);
	
	/**
	 * @explain: 按条件更新实体所有字段
	 * @param valuebean: 设置新值的实体
	 * @param wherebean: 设置条件值的实体
	 * @param whereconditions: 设置条件值的属性字段
	 */
	boolean UpdateBean(Object valuebean, Object wherebean, String[] whereconditions);
	
	/**
	 * @explain: 按条件更新实体部分字段
	 * @param valuebean: 设置新值的实体
	 * @param valuefields: 要更新的字段
	 * @param wherebean: 设置条件值的实体
	 * @param whereconditions: 设置条件值的属性字段
	 */
	boolean UpdateBean(Object valuebean,String[] valuefields, Object wherebean, String[] whereconditions);
	
	/**
	 * @explain:删除实体
	 * @param wherebean: 设置条件值的实体
	 * @param whereconditions: 设置条件值的属性字段
	 */
	boolean DeleteBean( Object wherebean, String[] whereconditions);
	
	/**
	 * @explain:删除所有
	 */
	boolean DeleteBeans();

}
