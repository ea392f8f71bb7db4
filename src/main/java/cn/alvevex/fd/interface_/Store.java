/*
 * Gives the program one shared Elasticsearch store, created once through an enum singleton.
 */
package cn.alvevex.fd.interface_;

import cn.alvevex.fd.interface_.es.EsStoreInterface;

public enum Store {
    INSTANCE;
    public final EsStoreInterface storeInterface = new EsStoreInterface();
}
