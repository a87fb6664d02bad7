package kr.co.sysavan.sspabout

/**
 * The resources AboutActivity reads, by name.
 */
object Res {
    object Id {
        val about_inc_bottom_layout = R.id.about_inc_bottom_layout
        val about_inc_bottom_layout_port = R.id.about_inc_bottom_layout_port
        val tab_recommend = R.id.tab_recommend
        val tab_notice = R.id.tab_notice
        val tab_staff = R.id.tab_staff
        val tab_ssbooks = R.id.tab_ssbooks
        val root_layout = R.id.root_layout
        val upper_layer = R.id.upper_layer
        val top_layer = R.id.top_layer
        val webview = R.id.webview
        val btn_close = R.id.btn_close
        val img_headline = R.id.img_headline
    }

    object Layout {
        val activity_about = R.layout.activity_about
    }

    object StringRes {
        val network_unavailable = R.string.network_unavailable
    }

    object Drawable {
        val headline_recommend = R.drawable.headline_recommend
        val headline_notice = R.drawable.headline_notice
        val headline_staff = R.drawable.headline_staff
        val headline_ssbooks = R.drawable.headline_ssbooks
    }
}
