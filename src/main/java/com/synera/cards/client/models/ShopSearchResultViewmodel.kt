/*
 * Holds one paged order list for a card that can be rebuilt with a new tag and type, plus the
 * network state of the factory behind it. update must be called before order or networkState is
 * read, as both rest on lateinit fields. Each update replaces both the factory and the LiveData,
 * so observers must subscribe to order again afterwards.
 */
package com.synera.cards.client.models

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import datasource.OrderDataSourceFactory
import java.util.concurrent.Executors

class ShopSearchResultViewmodel(private val mCardName: String, private val mCardId:String, private val mContext: Context) : ViewModel() {
    private val executor = Executors.newFixedThreadPool(5)
    private lateinit var mFactory: OrderDataSourceFactory
    private lateinit var mOrder: LiveData<PagedList<Order>>
    val order: LiveData<PagedList<Order>>
        get() {
            return mOrder
        }

    /**
     * Returns the state of whichever factory the latest update created, so a value read before an
     * update belongs to the previous search.
     */
    val networkState : MutableLiveData<NetworkState>
    get() {
        return mFactory.getNetworkState()
    }

    private fun createPageList(context: Context, tag:String?, type:String?): LiveData<PagedList<Order>> {
        mFactory = OrderDataSourceFactory(context, mCardId, mCardName)
        if (tag != null){
            mFactory.setTag(tag)
        }
        if (type != null){
            mFactory.setType(type)
        }
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(10)
                .setPageSize(10)
                .build()
        return LivePagedListBuilder(mFactory,config).setFetchExecutor(executor).build()

    }

    fun update(owner:LifecycleOwner, context: Context,tag: String?, type:String?){
        // Drops this owner's observers of the old list so they stop getting pages of the previous
        // search; observers from other owners stay attached.
        if (this::mOrder.isInitialized) {
            mOrder.removeObservers(owner)
        }
        mOrder = createPageList(context, tag, type)

    }

    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }
}
