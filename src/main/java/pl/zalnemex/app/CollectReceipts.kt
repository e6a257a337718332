/*
 * Routes the client's receipt flow into ReceiptHandler, suspending while it collects.
 */
package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

internal suspend fun collectReceipts(client: ZalnemexClient) {
    client.receipts.collect(ReceiptHandler)
}
