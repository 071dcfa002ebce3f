/*
 * Tracks the chapters of one book by index, storing them in a map keyed by the index written as a
 * decimal string. It also keeps a finished count and a total. finish moves only through
 * addChapter, counting consecutive indexes upward.
 */
package com.lanbenor.aireader.ui.bean;

import com.lanbenor.aireader.protocol.bean.Chapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChapterLstInfo implements Serializable {
	private long bookid = 0;// 书的id
	private Map<String, Chapter> chapMap;

	private long finish = 0; // 本书已下载的章节
	private long total = 0; // 本书的总章节个数

	public ChapterLstInfo(long bookid) {
		this.bookid = bookid;
	}

	public ChapterLstInfo() {
		bookid = 0;
	}

	public long getBookid() {
		return bookid;
	}

	public void setBookid(long bookid) {
		this.bookid = bookid;
	}

	public Map<String, Chapter> getChapMap() {
		return chapMap;
	}

	public void setChapMap(Map<String, Chapter> chapMap) {
		this.chapMap = chapMap;
	}

	public long getFinish() {
		return finish;
	}

	void setFinish(long finish) {
		this.finish = finish;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	/**
	 * After the chapter is stored, finish moves up one step for each next index already in the
	 * map, but never past chapIdx. Example: starting from finish 0, adding 1 gives 1; adding 3
	 * finds no key 2 and leaves finish at 1; adding 2 then gives 2.
	 */
	public void addChapter(int chapIdx, Chapter chap) {
		if (chapMap == null) {
			chapMap = new HashMap<String, Chapter>();
		}
		chapMap.put(chapIdx + "", chap);

		// 如果小于finish，就不改动，如果是finish ＋ 1，查看，后面是否要继续增长finish
		// 如果大于finish＋1就放进map中，不改动。
		while (finish < chapIdx) {
			if (chapMap.get((finish + 1) + "") != null) {
				finish++;
			} else {
				break;
			}
		}
	}

	/**
	 * Only the map entry is removed; finish is not lowered.
	 */
	public void delChapter(int chapIdx) {
		if (chapMap == null) {
			chapMap = new HashMap<String, Chapter>();
		}

		chapMap.remove(chapIdx + "");
	}

	public Chapter getChapter(int chapIdx) {
		if (chapMap != null) {
			return chapMap.get(chapIdx + "");
		} else {
			return null;
		}
	}
}
