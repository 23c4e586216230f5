/*
 * Binds ListDataModel to BannerData as its element type and adds no members.
 */
package com.ralnevan.chujian.http

class BannerListModel : ListDataModel<BannerData>() {}
