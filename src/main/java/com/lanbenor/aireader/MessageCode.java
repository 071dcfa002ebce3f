/*
 * Defines integer message codes, each built as MSG_BASE (10000) plus a module id, which is a
 * multiple of 100, plus an operation id below 100. For example, MSG_SETUP_MODIFYUSER is 10000 +
 * 300 + 23 = 10323. The operation ids shown run from 0 to 99 and the module ids are distinct, so
 * every public MSG_ code declared here is distinct and falls in its module's hundred block. The
 * same operation can appear under several modules, such as GETIMAGE, with a different code each
 * time.
 */
package com.lanbenor.aireader;

public class MessageCode {
	/**
	 * Added to every MSG_ code, so all of them are at least 10000.
	 */
	private static final int MSG_BASE = 10000;

	/**
	 * Operation ids are added last. They must stay below 100 to remain inside a module's block,
	 * and unique among the codes that share a block.
	 */
	private static final int ADDCOMMENT = 1;
	private static final int AIREADERAUTH = 2;
	private static final int AIREADERAUTH2 = 3;
	private static final int AIREADERREGISTER = 4;
	private static final int BACKUPBOOKMARK = 5;
	private static final int CHECKNEWVERSION = 6;
	private static final int DELETEBOOK = 7;
	private static final int DOWNLOADBOOK = 8;
	private static final int FEEDBACK = 9;
	private static final int GETBACKUPBOOK = 10;
	private static final int GETBACKUPBOOKMARK = 11;
	private static final int GETBOOKDETAIL = 12;
	private static final int GETCATALOG = 13;
	private static final int GETCHAPTERLIST = 14;
	private static final int GETCOMMENT = 15;
	private static final int GETGUESSLIKE = 16;
	private static final int GETIMAGE = 17;
	private static final int GETORDERLIST = 18;
	private static final int GETPACKAGE = 19;
	private static final int GETPURCHASEDLIST = 20;
	private static final int GETRANK = 21;
	private static final int GETRECOMMENDLIST = 22;
	private static final int MODIFYUSER = 23;
	private static final int SEARCH = 24;
	private static final int TYPEAHEAD = 25;
	private static final int UPLOADIMAGE = 26;
	private static final int PURCHASEBOOK = 27;
	private static final int DOWNLOADAPP = 28;
	/**
	 * 49 sits out of numeric order here but is not reused, so MSG_BOOKSHELF_UPDATE_DATABASE
	 * becomes 10249.
	 */
	private static final int UPDATEDATABASE = 49;
	private static final int HASPURCHASEBOOK = 29;

	// register to store
	private static final int AISTOREAUTH = 31;
	private static final int AISTOREAUTH2 = 32;
	private static final int AISTOREREGISTER = 33;

	/**
	 * The ids from 40 to 54 are not declared in order. Only their values matter to the sums below.
	 */
	private static final int GETONECHAPTER = 53;
	private static final int GETTOTALBACKUPBOOKMARK = 50;
	private static final int GETAPPDETAIL = 51;
	private static final int GETAPPSHOTIMAGE = 52;
	private static final int DOWNLOADUSERIMG = 54;
	private static final int CMREADGETCHAPTERINFO = 43;
	private static final int CMREADGETTICKET = 45;
	private static final int CMREADGETTOKEN = 46;
	private static final int CMREADREGISTER = 47;
	private static final int CMREASUBSCRIBECONTENT = 48;
	
	private static final int CMREADDRMREG = 44;
	private static final int CMREADAUTH4 = 41;

	private static final int CMREADGETCONTENT = 40;
	private static final int CMREADDOWNCONTENT = 42 ;

	// loading
	private static final int APP_ID_LOADING = 100;
	/**
	 * 10000 + 100 + 2 = 10102. The next two codes are 10103 and 10104.
	 */
	public static final int MSG_LOADING_AIREADERAUTH = MSG_BASE + APP_ID_LOADING
			+ AIREADERAUTH;
	public static final int MSG_LOADING_AIREADERAUTH2 = MSG_BASE + APP_ID_LOADING
			+ AIREADERAUTH2;
	public static final int MSG_LOADING_AIREADERREGISTER = MSG_BASE
			+ APP_ID_LOADING + AIREADERREGISTER;

	/**
	 * The store codes come out as 10131, 10132 and 10133, in the same loading block.
	 */
	public static final int MSG_LOADING_AISTOREAUTH = MSG_BASE + APP_ID_LOADING
			+ AISTOREAUTH;
	public static final int MSG_LOADING_AISTOREAUTH2 = MSG_BASE + APP_ID_LOADING
			+ AISTOREAUTH2;
	public static final int MSG_LOADING_AISTOREREGISTER = MSG_BASE
			+ APP_ID_LOADING + AISTOREREGISTER;

	/**
	 * These four give 10141, 10144, 10146 and 10147.
	 */
	public static final int MSG_LOADING_CMREADAUTH4 = MSG_BASE + APP_ID_LOADING
			+ CMREADAUTH4;
	public static final int MSG_LOADING_CMREADDRMREG = MSG_BASE + APP_ID_LOADING
			+ CMREADDRMREG;
	public static final int MSG_LOADING_CMREADGETTOKEN = MSG_BASE
			+ APP_ID_LOADING + CMREADGETTOKEN;
	public static final int MSG_LOADING_CMREADREGISTER = MSG_BASE
			+ APP_ID_LOADING + CMREADREGISTER;

	// bookshelf
	private static final int APP_ID_BOOKSHELF = 200;
	/**
	 * Offset 0 makes this code equal to the block base, 10200.
	 */
	public static final int MSG_BOOKSHELF_UPDATE_UI = MSG_BASE
			+ APP_ID_BOOKSHELF + 0;
	public static final int MSG_BOOKSHELF_UPDATE_DATABASE = MSG_BASE
			+ APP_ID_BOOKSHELF + UPDATEDATABASE;

	// setup
	private static final int APP_ID_SETUP = 300;
	private static final int APP_ID_UPGADE = 600;
	/**
	 * Built on the 600 block rather than the setup block, giving 10606.
	 */
	public static final int MSG_SETUP_CHECKVERSION = MSG_BASE + APP_ID_UPGADE
			+ CHECKNEWVERSION;
	public static final int MSG_SETUP_MODIFYUSER = MSG_BASE + APP_ID_SETUP
			+ MODIFYUSER;
	public static final int MSG_SETUP_UPLOAD_USER_IMAGE = MSG_BASE
			+ APP_ID_SETUP + UPLOADIMAGE;
	/**
	 * The setup sync codes are 10310, 10311, 10308, 10317 and 10314 in declared order. The next
	 * two are 10350 and 10354.
	 */
	public static final int MSG_SETUP_SYNC_BOOKSHELF = MSG_BASE + APP_ID_SETUP
			+ GETBACKUPBOOK;
	public static final int MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK = MSG_BASE
			+ APP_ID_SETUP + GETBACKUPBOOKMARK;
	public static final int MSG_SETUP_SYNC_BOOKSHELF_DOWN = MSG_BASE
			+ APP_ID_SETUP + DOWNLOADBOOK;
	public static final int MSG_SETUP_SYNC_BOOKSHELF_GETCOVER = MSG_BASE
			+ APP_ID_SETUP + GETIMAGE;
	public static final int MSG_SETUP_SYNC_BOOKSHELF_GETCHAPTERLIST = MSG_BASE
			+ APP_ID_SETUP + GETCHAPTERLIST;
	public static final int MSG_SETUP_SYNC_DOWN_BOOKMARK = MSG_BASE
			+ APP_ID_SETUP + GETTOTALBACKUPBOOKMARK;
	public static final int MSG_SETUP_USER_GETIMG = MSG_BASE + APP_ID_SETUP
			+ DOWNLOADUSERIMG;

	// about
	private static final int APP_ID_ABOUT = 800;
	// bookshop main
	private static final int APP_ID_BOOKSHO0P_MAIN = 900;
	/**
	 * 10917 and 10922.
	 */
	public static final int MSG_BOOKSHO0P_MAIN_GETIMAGE = MSG_BASE
			+ APP_ID_BOOKSHO0P_MAIN + GETIMAGE;
	public static final int MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST = MSG_BASE
			+ APP_ID_BOOKSHO0P_MAIN + GETRECOMMENDLIST;

	// recommand commendation
	private static final int APP_ID_RECOMMANDAPP = 700;
	/**
	 * The four codes in the 700 block are 10717, 10722, 10751 and 10752.
	 */
	public static final int MSG_RECOMMENDAPP_GETRECOMMENDIMAGE = MSG_BASE
			+ APP_ID_RECOMMANDAPP + GETIMAGE;
	public static final int MSG_RECOMMENDAPP_GETRECOMMENDLIST = MSG_BASE
			+ APP_ID_RECOMMANDAPP + GETRECOMMENDLIST;
	public static final int MSG_RECOMMENDAPP_GETAPPDETAIL = MSG_BASE
			+ APP_ID_RECOMMANDAPP + GETAPPDETAIL;
	public static final int MSG_RECOMMENDAPP_GETAPPSHOTIMAGE = MSG_BASE
			+ APP_ID_RECOMMANDAPP + GETAPPSHOTIMAGE;

	// purchased
	private static final int APP_ID_PURCHASED = 400;
	/**
	 * 10417 and 10420.
	 */
	public static final int MSG_PURCHASED_GETPURCHASEDIMAGE = MSG_BASE
			+ APP_ID_PURCHASED + GETIMAGE;
	public static final int MSG_PURCHASED_GETPURCHASEDLIST = MSG_BASE
			+ APP_ID_PURCHASED + GETPURCHASEDLIST;

	// booktoc
	private static final int APP_ID_BOOKTOC = 1600;
	/**
	 * 11614 and 11653.
	 */
	public static final int MSG_BOOKTOC_GETCHAPTERLIST = MSG_BASE
			+ APP_ID_BOOKTOC + GETCHAPTERLIST;
	public static final int MSG_BOOKTOC_GETONECHAPTER = MSG_BASE
			+ APP_ID_BOOKTOC + GETONECHAPTER;

	// comment
	private static final int APP_ID_COMMENT = 1700;
	/**
	 * 11701 and 11715.
	 */
	public static final int MSG_ADDCOMMENT = MSG_BASE + APP_ID_COMMENT
			+ ADDCOMMENT;
	public static final int MSG_GETCOMMENT = MSG_BASE + APP_ID_COMMENT
			+ GETCOMMENT;

	// bookshopcategoryrank
	private static final int APP_ID_BOOKSHO0P_CATEGORYRANK = 1300;
	/**
	 * 11317 and 11321. The FINE codes below use the same operations in their own block, giving
	 * 11017 and 11021.
	 */
	public static final int MSG_BOOKSHO0P_CATEGORYRANK_GETIMAGE = MSG_BASE
			+ APP_ID_BOOKSHO0P_CATEGORYRANK + GETIMAGE;
	public static final int MSG_BOOKSHO0P_CATEGORYRANK_GETRANK = MSG_BASE
			+ APP_ID_BOOKSHO0P_CATEGORYRANK + GETRANK;

	// bookshopfine
	private static final int APP_ID_BOOKSHO0P_FINE = 1000;
	public static final int MSG_BOOKSHO0P_FINE_GETIMAGE = MSG_BASE
			+ APP_ID_BOOKSHO0P_FINE + GETIMAGE;
	public static final int MSG_BOOKSHO0P_FINE_GETRANK = MSG_BASE
			+ APP_ID_BOOKSHO0P_FINE + GETRANK;

	// bookshopcatalog
	private static final int APP_ID_BOOKSHO0P_CATALOG = 1200;
	/**
	 * 11213. The chapter-list codes that follow are 11414 and 11408.
	 */
	public static final int MSG_BOOKSHO0P_GETCATALOG = MSG_BASE
			+ APP_ID_BOOKSHO0P_CATALOG + GETCATALOG;

	// bookshopchapterlist
	private static final int APP_ID_BOOKSHO0P_CHAPTERLIST = 1400;
	public static final int MSG_BOOKSHO0P_GETCHAPTERLIST = MSG_BASE
			+ APP_ID_BOOKSHO0P_CHAPTERLIST + GETCHAPTERLIST;
	public static final int MSG_BOOKSHO0P_CHAPTERLIST_DOWNLOADBOOK = MSG_BASE
			+ APP_ID_BOOKSHO0P_CHAPTERLIST + DOWNLOADBOOK;

	// bookshopdetail
	private static final int APP_ID_BOOKSHO0P_DETAIL = 1500;
	/**
	 * The detail codes 11540, 11508, 11512, 11514 and 11516 follow the usual pattern.
	 */
	public static final int MSG_BOOKSHO0P_DETAIL_CMREADGETCONTENT = MSG_BASE
			+ APP_ID_BOOKSHO0P_DETAIL + CMREADGETCONTENT;
	public static final int MSG_BOOKSHO0P_DETAIL_DOWNLOADBOOK = MSG_BASE
			+ APP_ID_BOOKSHO0P_DETAIL + DOWNLOADBOOK;
	public static final int MSG_BOOKSHO0P_DETAIL_GETBOOKDETAIL = MSG_BASE
			+ APP_ID_BOOKSHO0P_DETAIL + GETBOOKDETAIL;
	public static final int MSG_BOOKSHO0P_DETAIL_GETCHAPTERLIST = MSG_BASE
			+ APP_ID_BOOKSHO0P_DETAIL + GETCHAPTERLIST;
	public static final int MSG_BOOKSHO0P_DETAIL_GETGUESSLIKE = MSG_BASE
			+ APP_ID_BOOKSHO0P_DETAIL + GETGUESSLIKE;
	/**
	 * Uses the literal 67, giving 11567. The guess-like image code below takes GETIMAGE and gives
	 * 11517.
	 */
	public static final int MSG_BOOKSHO0P_DETAIL_GETIMAGE = MSG_BASE
			+ APP_ID_BOOKSHO0P_DETAIL + 67;
	public static final int MSG_BOOKSHO0P_DETAIL_GETGUESSLIKEIMAGE = MSG_BASE
			+ APP_ID_BOOKSHO0P_DETAIL + GETIMAGE;

	/**
	 * A bare module id with neither MSG_BASE nor an operation added. No code in this class is
	 * built from it, and the same holds for the 1800 and 2000 ids below.
	 */
	public static final int APP_ID_AIREADERAUTH = 1900;
	
	// rank
	private static final int APP_ID_BOOKSHO0P_RANK = 1100;
	public static final int MSG_BOOKSHO0P_RANK_GETIMAGE = MSG_BASE + APP_ID_BOOKSHO0P_RANK + GETIMAGE;
	public static final int MSG_BOOKSHO0P_RANK_GETRANK = MSG_BASE + APP_ID_BOOKSHO0P_RANK + GETRANK;
	
	
		
	
	public static final int APP_ID_CMREADAUTH = 1800;

	public static final int APP_ID_AISTOREAUTH = 2000;

	public static final int APP_ID_FEE = 2100;
	public static final int APP_ID_DOWNFILE = 2200;

	public static final int APP_ID_SEARCH = 2300;
	/**
	 * 12324 and 12325.
	 */
	public static final int MSG_SEARCH = MSG_BASE + APP_ID_SEARCH + SEARCH;
	public static final int MSG_TYPEAHEAD = MSG_BASE + APP_ID_SEARCH + TYPEAHEAD;


	public static final int APP_ID_UPMARK_AND_DEL = 2400;
	/**
	 * 12405 and 12407.
	 */
	public static final int MSG_UP_MARK = MSG_BASE + APP_ID_UPMARK_AND_DEL + BACKUPBOOKMARK;
	public static final int MSG_UP_DEL = MSG_BASE + APP_ID_UPMARK_AND_DEL + DELETEBOOK;
	
	
	/**
	 * Fee codes 12108, 12129, 12127, 12143, 12145 and 12148 all lie strictly between FEE_BASE,
	 * 12100, and FEE_MAX, 12199. Together these bounds span the whole APP_ID_FEE block.
	 */
	public static final int MSG_BOOKSHO0P_FEE_BASE = MSG_BASE + APP_ID_FEE;
	public static final int MSG_BOOKSHO0P_FEE_DOWNLOADBOOK = MSG_BASE + APP_ID_FEE + DOWNLOADBOOK;

	public static final int MSG_BOOKSHO0P_FEE_HASPURCHASEBOOK = MSG_BASE + APP_ID_FEE + HASPURCHASEBOOK;
	public static final int MSG_BOOKSHO0P_FEE_PURCHASEBOOK  = MSG_BASE + APP_ID_FEE +PURCHASEBOOK;

	public static final int MSG_BOOKSHO0P_FEE_CMREADGETCHAPTERINFO = MSG_BASE + APP_ID_FEE +CMREADGETCHAPTERINFO;

	public static final int MSG_BOOKSHO0P_FEE_CMREADGETTICKET = MSG_BASE + APP_ID_FEE +CMREADGETTICKET;

	public static final int MSG_BOOKSHO0P_FEE_CMREASUBSCRIBECONTENT = MSG_BASE + APP_ID_FEE +CMREASUBSCRIBECONTENT;
	public static final int MSG_BOOKSHO0P_FEE_MAX = MSG_BASE + APP_ID_FEE + 99;

	/**
	 * 10000 + 2200 + 28 = 12228.
	 */
	public static final int MSG_DOWNLOAD_APP = MSG_BASE + APP_ID_DOWNFILE + DOWNLOADAPP;
	
	// feedback
	private static final int APP_ID_FEEDBACK = 500;
	/**
	 * 10509.
	 */
	public static final int MSG_FEEDBACK_FEEDBACK =  MSG_BASE +  APP_ID_FEEDBACK + FEEDBACK;
}
