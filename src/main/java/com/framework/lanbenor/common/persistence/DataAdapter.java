/*
 * Maps one bean class to one SQLite table by reflection, so callers store and load plain objects
 * without writing column code. The constructor derives the table name from the class name, fills
 * the Java-to-SQLite type map and creates the table. Each public method then opens the shared
 * writable connection, runs one statement and closes it again. Non-Ignore fields become columns
 * named after the field, and query results are turned back into new bean instances by doQueryBeans
 * or doQueryBean. Where clauses are built from field names as name=? terms joined by and, and the
 * values are read from a bean and passed as bind arguments.
 */
package com.framework.lanbenor.common.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.framework.winsland.common.persistence.Ignore;
import com.framework.winsland.common.persistence.PrimaryKey;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @explain: 运用sqlite数据库中,所有的操作都是执行SQL命令
 */
public class DataAdapter extends DataBaseHelper implements DataCommand {

	/**
	 * Connection handle shared by every method. dbopen sets it when needed and dbclose closes it,
	 * so it normally stays open only for the span of one public call.
	 */
	private SQLiteDatabase sqldb;
	/**
	 * Bean class whose declared fields define both the table columns and the objects built from
	 * rows. It is set once in the constructor.
	 */
	private Class<?> _beanclass = null;
	/**
	 * Keys are Field.getType().getName() values, so primitives appear as int, long and so on,
	 * while classes use their full names. Values are the SQLite column types that Create writes
	 * into the DDL.
	 */
	private final Map<String, String> DataTypeMap = new HashMap<String, String>();//数据类型Map
	private String tablename = "";

	public DataAdapter(Context context, Class<?> beanclass) {
		super(context);
		_beanclass = beanclass;
		// For a class com.example.User the table is com_example_User, so classes with the same
		// simple name in different packages get separate tables.
		this.tablename = _beanclass.getName().replace('.', '_');

		DataTypeMap.clear();
		DataTypeMap.put("int", "INTEGER");
		DataTypeMap.put("long", "INTEGER");
		DataTypeMap.put("float", "REAL");
		DataTypeMap.put("double", "REAL");
		DataTypeMap.put("java.lang.String", "TEXT");
		DataTypeMap.put("java.util.Date", "datetime");
		//如果不存在,Create表
		Create();
	}

	/**
	 * @explain:打开数据库
	 */
	private void dbopen() {
		// Reuses a handle that is still open. Otherwise it asks the helper for a writable one,
		// including after dbclose has dropped a handle that failed to close.
		if (sqldb == null || !sqldb.isOpen()) {
			sqldb = this.getWritableDatabase();
		}
	}

	/**
	 * @explain:关闭数据库
	 */
	private void dbclose() {
		if (sqldb != null && sqldb.isOpen()) {
			//关闭失败时丢弃该连接
			try {
				sqldb.close();
			} catch (RuntimeException e) {
				sqldb = null;
			}
		}
	}

	/**
	 * 
	 * @explain: 创建表格
	 */
	private boolean Create() {
		// Builds the DDL from every declared field: PrimaryKey fields get PRIMARY KEY and Ignore
		// fields are skipped. Example: int id marked PrimaryKey plus String name gives CREATE
		// TABLE IF NOT EXISTS com_example_User (id INTEGER PRIMARY KEY, name TEXT );
		String createTable = "CREATE TABLE IF NOT EXISTS " + tablename + " (";
		String dbfields = "";
		Field[] fields = _beanclass.getDeclaredFields();
		for (Field field : fields) {
			if (field.isAnnotationPresent(PrimaryKey.class)) {
				dbfields += field.getName() + " " + DataTypeMap.get(field.getType().getName()) + " PRIMARY KEY, ";
			} else {
				if (!field.isAnnotationPresent(Ignore.class)) {
					dbfields += field.getName() + " " + DataTypeMap.get(field.getType().getName()) + ", ";
				}
			}
		}
		// Cuts the separator after the last column. At least one mapped field is needed: with
		// none, lastIndexOf gives -1 and substring throws out of the constructor, outside the try.
		dbfields = dbfields.substring(0, dbfields.lastIndexOf(", "));
		createTable += dbfields + " );";
		// IF NOT EXISTS makes later constructions a no-op, so fields added to the bean afterwards
		// do not add columns to a table that already exists.
		try {
			dbopen();
			sqldb.execSQL(createTable);
			dbclose();
		} catch (SQLException ex) {
			ex.printStackTrace();
			dbclose();
			// Failure is reported only through this return value, which the constructor does not
			// read.
			return false;
		}
		return true;
	}

	/**
	 * @explain: 返回封装对象的集合
	 * @param cursor
	 *            : 游标
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> doQueryBeans(Cursor cursor) {
		// Stays null when the cursor has no rows, so callers get null rather than an empty list.
		List<T> returnList = null;
		try {
			int num = cursor.getCount();//获取记录数量
			if (num > 0) {
				returnList = new ArrayList<T>(num);
				cursor.moveToFirst();
				// Walks exactly getCount rows starting from the first and builds a fresh instance
				// for each row. The bean class therefore needs a no-argument constructor that
				// newInstance can reach.
				for (int icur = 0; icur < num; icur++) {
					Object inst = _beanclass.newInstance();
					Field[] fields = _beanclass.getDeclaredFields();//得到反射对象的属性
					for (Field propertyfield : fields) {
						propertyfield.setAccessible(true);//设置允许访问非公共的属性字段,便于修改
						// A field with no matching result column keeps the value its constructor
						// gave it. This is how projected queries return partly filled beans.
						if (!propertyfield.isAnnotationPresent(Ignore.class) && cursor.getColumnIndex(propertyfield.getName()) >= 0) {
							if (propertyfield.getType().getName().equalsIgnoreCase("int")) {
								propertyfield.setInt(inst, cursor.getInt(cursor.getColumnIndex(propertyfield.getName())));
							} else if (propertyfield.getType().getName().equalsIgnoreCase("long")) {
								propertyfield.set(inst, cursor.getLong(cursor.getColumnIndex(propertyfield.getName())));
							} else if (propertyfield.getType().getName().equalsIgnoreCase("java.lang.String")) {
								propertyfield.set(inst, cursor.getString(cursor.getColumnIndex(propertyfield.getName())));
							} else if (propertyfield.getType().getName().equalsIgnoreCase("float")) {
								propertyfield.setFloat(inst, cursor.getFloat(cursor.getColumnIndex(propertyfield.getName())));
							} else if (propertyfield.getType().getName().equalsIgnoreCase("double")) {
								propertyfield.setDouble(inst, cursor.getDouble(cursor.getColumnIndex(propertyfield.getName())));
							} else if (propertyfield.getType().getName().equalsIgnoreCase("java.util.Date")) {
								// Dates are parsed from the same yyyy-MM-dd HH:mm:ss text that the
								// insert and update methods write.
								propertyfield.set(inst, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex(propertyfield.getName()))));
							}
						}
					}
					returnList.add((T) inst);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// Any failure stops the mapping, and the rows already added to the list are still
			// returned.
			e.printStackTrace();
		}
		return returnList;
	}

	/**
	 * @explain: 返回封装对象
	 * @param cursor
	 *            : 游标
	 */
	@SuppressWarnings("unchecked")
	private <T> T doQueryBean(Cursor cursor) {
		// Maps only the first row. Further rows are ignored, and null is returned when there are
		// none.
		Object inst = null;
		try {
			int num = cursor.getCount();//获取记录数量
			if (num > 0) {
				cursor.moveToFirst();
				inst = _beanclass.newInstance();
				Field[] fields = _beanclass.getDeclaredFields();//得到反射对象的属性
				for (Field propertyfield : fields) {
					propertyfield.setAccessible(true);//设置允许访问非公共的属性字段,便于修改
					// Unlike doQueryBeans, this reads each non-Ignore field's column without first
					// checking that the column exists. Callers therefore pass full-row cursors, as
					// QueryBeanByPrimaryKey does.
					if (!propertyfield.isAnnotationPresent(Ignore.class)) {
						if (propertyfield.getType().getName().equalsIgnoreCase("int")) {
							propertyfield.setInt(inst, cursor.getInt(cursor.getColumnIndex(propertyfield.getName())));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("long")) {
							propertyfield.set(inst, cursor.getLong(cursor.getColumnIndex(propertyfield.getName())));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.lang.String")) {
							propertyfield.set(inst, cursor.getString(cursor.getColumnIndex(propertyfield.getName())));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("float")) {
							propertyfield.setFloat(inst, cursor.getFloat(cursor.getColumnIndex(propertyfield.getName())));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("double")) {
							propertyfield.setDouble(inst, cursor.getDouble(cursor.getColumnIndex(propertyfield.getName())));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.util.Date")) {
							propertyfield.set(inst, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex(propertyfield.getName()))));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (T) inst;
	}

	/**
	 * @explain: 查询所有数据
	 */
	@Override
	public <T> List<T> QueryBeans() {
		// Returns null both for an empty table and for a failed query, so a null result alone does
		// not tell the two apart.
		List<T> returnList = null;
		try {
			dbopen();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(tablename);

			// A null projection and null clauses mean every column of every row, with no filter or
			// order.
			Cursor cursor = qb.query(sqldb, null, null, null, null, null, null);
			returnList = doQueryBeans(cursor);
			cursor.close();
			dbclose();
		} catch (Exception e) {
			e.printStackTrace();
			dbclose();
		}
		return returnList;
	}

	/**
	 * @explain:根据查询命令返回查询结果
	 */
	@Override
	public <T> List<T> QueryBeans(String command) {
		// As with the other list queries, null can mean either no rows or a failure that was
		// caught and printed.
		List<T> returnList = null;
		try {
			dbopen();
			// Runs the command text as given with no bind arguments. Mapping then reads the column
			// of every non-Ignore field name the result has.
			Cursor cursor = sqldb.rawQuery(command, new String[] {});
			returnList = doQueryBeans(cursor);
			cursor.close();
			dbclose();
		} catch (Exception e) {
			e.printStackTrace();
			dbclose();
		}
		return returnList;
	}

	/**
	 * @explain: 根据条件下哪些查询
	 */
	@Override
	public <T> List<T> QueryBeans(Object bean, String[] paramers) {
		List<T> returnList = null;
		try {
			dbopen();
			ArrayList<String> paramersvalueslist = new ArrayList<String>();

			// Example: paramers {name, age} build name=?  and age=?  and . Cutting at the last "
			// and " leaves name=?  and age=? .
			String selection = "";
			for (int i = 0; i < paramers.length; i++) {
				selection += paramers[i] + "=?  and ";
				// Each name must be a field declared on the bean class itself. Otherwise
				// NoSuchFieldException ends the query and null is returned.
				Field field = _beanclass.getDeclaredField(paramers[i]);
				field.setAccessible(true);// 设置允许访问非公共的属性字段,便于修改
				if (!field.isAnnotationPresent(Ignore.class)) {
					// Values are bound as toString text in paramers order. A null field value
					// makes toString throw, and the catch then returns null.
					paramersvalueslist.add(field.get(bean).toString());
				}
			}
			selection = selection.substring(0, selection.lastIndexOf(" and "));
			String[] paramersvalues = paramersvalueslist.toArray(new String[paramersvalueslist.size()]);
			Cursor cursor = sqldb.query(tablename, null, selection, paramersvalues, null, null, null);
			returnList = doQueryBeans(cursor);
			cursor.close();
			dbclose();
			return returnList;
		} catch (Exception e) {
			e.printStackTrace();
			dbclose();
		}
		return returnList;
	}
	
	/**
	 * 
	 * @explain: 根据条件查询指定的字段
	 */
	@Override
	public <T> List<T> QueryBeans(Object bean,String[] fields,String[] paramers){
		List<T> returnList = null;
		try {
			dbopen();
			ArrayList<String> paramersvalueslist = new ArrayList<String>();

			String selection = "";
			for (int i = 0; i < paramers.length; i++) {
				selection += paramers[i] + "=?  and ";
				// Selection building matches the two-argument overload: names must be declared
				// fields, and values are bound by toString in order.
				Field field = _beanclass.getDeclaredField(paramers[i]);
				field.setAccessible(true);// 设置允许访问非公共的属性字段,便于修改
				if (!field.isAnnotationPresent(Ignore.class)) {
					paramersvalueslist.add(field.get(bean).toString());
				}
			}
			selection = selection.substring(0, selection.lastIndexOf(" and "));
			String[] paramersvalues = paramersvalueslist.toArray(new String[paramersvalueslist.size()]);
			// fields limits the returned columns, and null means all. Beans are filled only from
			// the returned columns.
			Cursor cursor = sqldb.query(tablename, fields, selection, paramersvalues, null, null, null);
			returnList = doQueryBeans(cursor);
			cursor.close();
			dbclose();
			return returnList;
		} catch (Exception e) {
			e.printStackTrace();
			dbclose();
		}
		return returnList;
	}

	/**
	 * @explain: 根据主键查询
	 */
	@Override
	public <T> T QueryBeanByPrimaryKey(String primarykey) {
		// Stays null when no row matches or the query fails.
		Object bean = null;
		try {
			dbopen();
			String selection = "";
			Field[] fields = _beanclass.getDeclaredFields();
			for (Field field : fields) {
				// Only the first field carrying PrimaryKey is used to build the selection.
				if (field.isAnnotationPresent(PrimaryKey.class)) {
					selection = field.getName() + "=?";
					break;
				}
			}
			// The key is bound as text. SQLite applies the column's numeric affinity when
			// comparing, so "5" matches an INTEGER key of 5.
			Cursor cursor = sqldb.query(tablename, null, selection, new String[] { primarykey }, null, null, null);
			bean = doQueryBean(cursor);
			cursor.close();
			dbclose();
		} catch (Exception e) {
			e.printStackTrace();
			dbclose();
		}
		return (T) bean;
	}

	/**
	 * @explain:执行SQL命令
	 */
	@Override
	public boolean Execute(String command) {
		// Nothing is caught here, so an SQL error reaches the caller. A true result only means
		// that execSQL returned.
		dbopen();
		sqldb.execSQL(command);
		dbclose();
		return true;
	}

	/**
	 * @explain:插入实体
	 */
	@Override
	public boolean InsertBean(Object bean) {
		if (bean == null) {
			return false;
		} else {
			dbopen();
			// Every non-Ignore field of a mapped type is written, including a PrimaryKey field. An
			// int key of 0 is therefore inserted as 0 instead of SQLite choosing one.
			ContentValues values = new ContentValues();
			Field[] fields = _beanclass.getDeclaredFields();//得到反射对象的属性
			try {
				for (Field propertyfield : fields) {
					propertyfield.setAccessible(true);//设置允许访问非公共的属性字段,便于修改
					if (!propertyfield.isAnnotationPresent(Ignore.class)) {
						if (propertyfield.getType().getName().equalsIgnoreCase("int")) {
							values.put(propertyfield.getName(), propertyfield.getInt(bean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("long")) {
							values.put(propertyfield.getName(), propertyfield.getLong(bean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.lang.String")) {
							// A null String is stored as an empty string, so it reads back as ""
							// and not as null.
							String s = propertyfield.get(bean) == null ? "" : propertyfield.get(bean).toString();
							values.put(propertyfield.getName(), s);
						} else if (propertyfield.getType().getName().equalsIgnoreCase("float")) {
							values.put(propertyfield.getName(), propertyfield.getFloat(bean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("double")) {
							values.put(propertyfield.getName(), propertyfield.getDouble(bean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.util.Date")) {
							// A null Date is stored as the current time in this pattern.
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String s = propertyfield.get(bean) == null ? df.format(new Date()) : df.format(propertyfield.get(bean));
							values.put(propertyfield.getName(), s);
						}
					}
				}
				// insert reports failure, such as a duplicate primary key, as -1. The finally
				// block closes the connection on every path.
				return sqldb.insert(tablename, null, values) != -1;
			} catch (IllegalArgumentException e) {
				Log.i("DataAdapter", e.getMessage());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.i("DataAdapter", e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("DataAdapter", e.getMessage());
				e.printStackTrace();
			} finally {
				dbclose();
			}
			return false;
		}
	}

	/**
	 * @explain: 插入实体
	 * @param beans
	 *            : 实体集合
	 */
	@Override
	public <T> boolean InsertBeans(List<T> beans) {
		// An empty list returns false before the database is opened.
		if (beans.size() <= 0) {
			return false;
		} else {
			dbopen();
			// One ContentValues is reused for every bean. Each bean puts the same set of keys, so
			// each row fully overwrites the previous values.
			ContentValues values = new ContentValues();
			Field[] fields = _beanclass.getDeclaredFields();//得到反射对象的属性
			try {
				// All rows go into one transaction that is marked successful only after the last
				// insert. A failure therefore rolls back every row inserted earlier in this call.
				sqldb.beginTransaction();
				for (int ibean = 0; ibean < beans.size(); ibean++) {
					// Null entries are skipped without failing the batch.
					if (beans.get(ibean) != null) {
						for (Field propertyfield : fields) {
							propertyfield.setAccessible(true);//设置允许访问非公共的属性字段,便于修改
							if (!propertyfield.isAnnotationPresent(Ignore.class)) {
								if (propertyfield.getType().getName().equalsIgnoreCase("int")) {
									values.put(propertyfield.getName(), propertyfield.getInt(beans.get(ibean)));
								} else if (propertyfield.getType().getName().equalsIgnoreCase("long")) {
									values.put(propertyfield.getName(), propertyfield.getLong(beans.get(ibean)));
								} else if (propertyfield.getType().getName().equalsIgnoreCase("java.lang.String")) {
									String s = propertyfield.get(beans.get(ibean)) == null ? "" : propertyfield.get(beans.get(ibean)).toString();
									values.put(propertyfield.getName(), s);
								} else if (propertyfield.getType().getName().equalsIgnoreCase("float")) {
									values.put(propertyfield.getName(), propertyfield.getFloat(beans.get(ibean)));
								} else if (propertyfield.getType().getName().equalsIgnoreCase("double")) {
									values.put(propertyfield.getName(), propertyfield.getDouble(beans.get(ibean)));
								} else if (propertyfield.getType().getName().equalsIgnoreCase("java.util.Date")) {
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String s = propertyfield.get(beans.get(ibean)) == null ? df.format(new Date()) : df.format(propertyfield.get(beans.get(ibean)));
									values.put(propertyfield.getName(), s);
								}
							}
						}
						if (sqldb.insert(tablename, null, values) == -1) {
							// Returning here skips setTransactionSuccessful, so the endTransaction
							// in the finally block rolls the whole batch back.
							return false;
						}
					}
				}
				sqldb.setTransactionSuccessful();
				return true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} finally {
				// endTransaction runs before dbclose on every exit, including when an exception
				// type not caught here leaves the method.
				sqldb.endTransaction();
				dbclose();
			}
			return false;
		}
	}

	/**
	 * @explain: 按条件更新实体所有字段
	 */
	@Override
	public boolean UpdateBean(Object valuebean, Object wherebean, String[] whereconditions) {
		// Nothing is opened when the arguments are rejected. A null whereconditions array throws
		// instead of returning false.
		if (valuebean == null || wherebean == null || whereconditions.length <= 0) {
			return false;
		} else {
			dbopen();
			Field[] fields = _beanclass.getDeclaredFields();//得到反射对象的属性
			ContentValues values = new ContentValues();
			try {
				String selection = "";
				ArrayList<String> paramersvalueslist = new ArrayList<String>();

				// Example: whereconditions {id} builds id=? and , which is cut to id=?. A null
				// where value is bound as "".
				for (int i = 0; i < whereconditions.length; i++) {
					selection += whereconditions[i] + "=? and ";
					Field field = _beanclass.getDeclaredField(whereconditions[i]);
					field.setAccessible(true);// 设置允许访问非公共的属性字段,便于修改
					if (!field.isAnnotationPresent(Ignore.class)) {
						paramersvalueslist.add(field.get(wherebean) == null ? "" : field.get(wherebean).toString());
					}
				}
				selection = selection.substring(0, selection.lastIndexOf(" and "));

				// Every non-Ignore field is written, including the key and fields the caller left
				// unchanged. Null values follow the same rules as InsertBean: an empty string for
				// String and the current time for Date.
				for (Field propertyfield : fields) {
					propertyfield.setAccessible(true);//设置允许访问非公共的属性字段,便于修改
					if (!propertyfield.isAnnotationPresent(Ignore.class)) {
						if (propertyfield.getType().getName().equalsIgnoreCase("int")) {
							values.put(propertyfield.getName(), propertyfield.getInt(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("long")) {
							values.put(propertyfield.getName(), propertyfield.getLong(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.lang.String")) {
							String s = propertyfield.get(valuebean) == null ? "" : propertyfield.get(valuebean).toString();
							values.put(propertyfield.getName(), s);
						} else if (propertyfield.getType().getName().equalsIgnoreCase("float")) {
							values.put(propertyfield.getName(), propertyfield.getFloat(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("double")) {
							values.put(propertyfield.getName(), propertyfield.getDouble(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.util.Date")) {
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String s = propertyfield.get(valuebean) == null ? df.format(new Date()) : df.format(propertyfield.get(valuebean));
							values.put(propertyfield.getName(), s);
						}
					}
				}
				String[] paramersvalues = paramersvalueslist.toArray(new String[paramersvalueslist.size()]);
				// The affected row count is discarded, so true means the update ran, not that any
				// row matched.
				sqldb.update(tablename, values, selection, paramersvalues);
				return true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} finally {
				dbclose();
			}
			return false;
		}
	}

	/**
	 * @explain: 按条件更新实体部分字段
	 */
	@Override
	public boolean UpdateBean(Object valuebean, String[] valuefields, Object wherebean, String[] whereconditions) {
		if (valuebean == null || valuefields.length <= 0 || wherebean == null || whereconditions.length <= 0) {
			return false;
		} else {
			dbopen();
			ContentValues values = new ContentValues();
			try {
				String selection = "";
				ArrayList<String> paramersvalueslist = new ArrayList<String>();

				for (int i = 0; i < whereconditions.length; i++) {
					selection += whereconditions[i] + "=? and ";
					Field field = _beanclass.getDeclaredField(whereconditions[i]);
					field.setAccessible(true);// 设置允许访问非公共的属性字段,便于修改
					if (!field.isAnnotationPresent(Ignore.class)) {
						paramersvalueslist.add(field.get(wherebean) == null ? "" : field.get(wherebean).toString());
					}
				}
				selection = selection.substring(0, selection.lastIndexOf(" and "));

				// Only the named fields go into the update. Each name must be a declared field, or
				// NoSuchFieldException makes the method return false.
				for (int ifeild = 0; ifeild < valuefields.length; ifeild++) {
					Field propertyfield = _beanclass.getDeclaredField(valuefields[ifeild]);
					propertyfield.setAccessible(true);//设置允许访问非公共的属性字段,便于修改
					// If every named field is Ignore, values stays empty and update throws
					// IllegalArgumentException, which the catch below turns into false.
					if (!propertyfield.isAnnotationPresent(Ignore.class)) {
						if (propertyfield.getType().getName().equalsIgnoreCase("int")) {
							values.put(propertyfield.getName(), propertyfield.getInt(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("long")) {
							values.put(propertyfield.getName(), propertyfield.getLong(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.lang.String")) {
							String s = propertyfield.get(valuebean) == null ? "" : propertyfield.get(valuebean).toString();
							values.put(propertyfield.getName(), s);
						} else if (propertyfield.getType().getName().equalsIgnoreCase("float")) {
							values.put(propertyfield.getName(), propertyfield.getFloat(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("double")) {
							values.put(propertyfield.getName(), propertyfield.getDouble(valuebean));
						} else if (propertyfield.getType().getName().equalsIgnoreCase("java.util.Date")) {
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String s = propertyfield.get(valuebean) == null ? df.format(new Date()) : df.format(propertyfield.get(valuebean));
							values.put(propertyfield.getName(), s);
						}
					}
				}
				String[] paramersvalues = paramersvalueslist.toArray(new String[paramersvalueslist.size()]);
				// As in the full update, the row count is ignored, so zero matched rows still
				// returns true.
				sqldb.update(tablename, values, selection, paramersvalues);
				dbclose();
				return true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				dbclose();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				dbclose();
			} catch (SecurityException e) {
				e.printStackTrace();
				dbclose();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				dbclose();
			}
			return false;
		}
	}

	/**
	 * @explain: 删除实体
	 */
	@Override
	public boolean DeleteBean(Object wherebean, String[] whereconditions) {
		if (wherebean == null || whereconditions.length <= 0) {
			return false;
		} else {
			dbopen();
			try {
				String selection = "";
				ArrayList<String> paramersvalueslist = new ArrayList<String>();
				for (int i = 0; i < whereconditions.length; i++) {
					// The where clause is built as in UpdateBean: names must be declared fields,
					// terms are joined by and, and null values are bound as "".
					selection += whereconditions[i] + "=? and ";
					Field field = _beanclass.getDeclaredField(whereconditions[i]);
					field.setAccessible(true);// 设置允许访问非公共的属性字段,便于修改
					if (!field.isAnnotationPresent(Ignore.class)) {
						paramersvalueslist.add(field.get(wherebean) == null ? "" : field.get(wherebean).toString());
					}
				}
				String[] paramersvalues = paramersvalueslist.toArray(new String[paramersvalueslist.size()]);
				selection = selection.substring(0, selection.lastIndexOf(" and "));
				// Only rows matching every condition are deleted. The count is ignored, so true
				// also covers the case where nothing was deleted.
				sqldb.delete(tablename, selection, paramersvalues);
				dbclose();
				return true;
			} catch (SecurityException e) {
				e.printStackTrace();
				dbclose();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				dbclose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				dbclose();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				dbclose();
			}
			dbclose();
			return false;
		}
	}

	/**
	 * @explain:删除所有
	 */
	@Override
	public boolean DeleteBeans() {
		dbopen();
		try {
			// A null where clause deletes every row but keeps the table and its columns.
			sqldb.delete(tablename, null, null);
			dbclose();
			return true;
		} catch (SecurityException e) {
			e.printStackTrace();
			dbclose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			dbclose();
		}
		dbclose();
		return false;
	}

}
