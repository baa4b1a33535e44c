package io.dcloud.multiprocess.activity;

/**
 * App slot 1 of multi-process mode: runs one web app in its own process and task (see the manifest).
 */
public class MultiProcessActivity1 extends MultiProcessBaseActivity {
}
