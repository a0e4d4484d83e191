package com.obnonor.utils.PickDirectoryDialog;

import java.io.File;

public interface PickDirectoryCallback {
    void onSelected(File directory);
}
