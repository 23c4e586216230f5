/*
 * Binds ListDataModel to BillData as its element type and adds no members.
 */
package com.ralnevan.chujian.http

class BillListModel : ListDataModel<BillData>() {

}
