package com.jalrenor.goodad;

/**
 * アプリのmanifestの&lt;meta-data&gt;から読んだ設定(Metadata.loadが詰める)
 */
class MetadataDto {
	/** 広告の準備中に背景をグレーにするか("TRUE"で有効) **/
	static String showGrayBack;
	/** NO_AD時にダイアログ広告を表示するか **/
	static boolean alertF;
	/** 広告サーバのベースURL **/
	static String middleServerBaseUrl;
	/** アプリのキー **/
	static String appKey;
}
