package com.meldalia.android.arrayadapters;

import android.widget.Button;
import android.widget.ProgressBar;

import com.meldalia.android.beans.CatalogPlaceholder;

/**
 * What CheckPin and CheckDocumetDevicePassword call once a protected catalog may be downloaded.
 */
public interface CatalogsLoginCallbacks {

	void downloadElement(String catalog_code, String structureUrl, Button buttonDownload,
			ProgressBar progressBar, String labelName);

	void updateElement(String catalog_code, String structureUrl, Button buttonDownload,
			ProgressBar progressBar, CatalogPlaceholder cp);
}
