/*
 * Exposes three paged order feeds for one card, each a LiveData of PagedList built from an
 * OrderDataSourceFactory bound to the card id and name. init must run before orderHot,
 * orderRecommend or orderAll is read, since their backing fields are lateinit and reading them
 * earlier throws. All three feeds fetch on one shared pool of five threads, which is shut down
 * when the view model is cleared.
 */
package com.synera.cards.client.models

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import datasource.OrderDataSourceFactory
import java.util.concurrent.Executors

class ShopHomeViewmodel(private val mCardName: String, private val mCardId:String) : ViewModel() {


    private val executor = Executors.newFixedThreadPool(5)
    private lateinit var mOrderHot: LiveData<PagedList<Order>>
    val orderHot: LiveData<PagedList<Order>>
        get() {
            return mOrderHot
        }

    private lateinit var mOrderRecomend: LiveData<PagedList<Order>>
    val orderRecommend: LiveData<PagedList<Order>>
        get() {
            return mOrderRecomend
        }
    private lateinit var mOrderAll: LiveData<PagedList<Order>>
    val orderAll: LiveData<PagedList<Order>>
        get() {
            return mOrderAll
        }


    /**
     * Tag and type reach the factory only when non-null, so a null leaves the factory's own
     * setting in place. Pages load ten items at a time with no placeholders, so the list grows
     * only as data arrives.
     */
    private fun createPageList(context: Context, tag:String?, type:String?): LiveData<PagedList<Order>> {
        val factory =  OrderDataSourceFactory(context, mCardId, mCardName)
        if (tag != null){
            factory.setTag(tag)
        }
        if (type != null){
            factory.setType(type)
        }
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(10)
                .setPageSize(10)
                .build()
        return LivePagedListBuilder(factory,config).setFetchExecutor(executor).build()

    }

    fun init(context: Context){
        mOrderHot = createPageList(context, "#hot", null)
        mOrderRecomend = createPageList(context, "#recommended", null)
        // Passes neither tag nor type, so this feed's factory gets no setter call at all.
        mOrderAll = createPageList(context, null, null)
    }

    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }
}
