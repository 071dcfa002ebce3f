/*
 * Holds one page of ranked BookInfo items with its offset, count and overall total.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

public class Rank {
	public List<BookInfo> items;//按rating或liked排序后的TotalItem对象的列表
	public long offset;//从0开始，开始处的偏移量位置
	public long limit;//本次拿到的item个数
	public long total;//本次拿到的内容下商品总个数（排行内容下商品的总个数。在商品总个数少于offset+limit的情况下，offset+limit以本字段为标准）
}
