# Stand-ins, for runs and tests, for Amazon MWS (HTTPS on 127.0.0.1:443, data in mws-data.json) and
# for the app's own back-end server (HTTPS on 127.0.0.1:8089). State is kept in memory. Python 3 stdlib only.
import argparse, base64, hashlib, hmac, json, os, re, ssl, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qsl, quote, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = Path(__file__).resolve().parent
LOCK = threading.Lock()
DATA = {}
FEED_DELAY = 2.0
FEEDS = {}        # FeedSubmissionId -> {seller, type, marketplace, body, submitted, report}
OFFERS = {}       # seller id -> {(marketplace id, sku): {asin, price, quantity}}, from processed feeds
SETTINGS = {}     # back end: email_id -> settings JSON
PRODUCTS = {}     # back end: email_id -> {sku: product}, in stored order
LISTING_FEED = '_POST_FLAT_FILE_LISTINGS_DATA_'
PRICE_FEED = '_POST_FLAT_FILE_PRICEANDQUANTITYONLY_UPDATE_DATA_'


class MwsError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def request_id():
    return str(uuid.uuid4())


def error_xml(code, message):
    return ('<?xml version="1.0"?>\n<ErrorResponse xmlns="https://mws.amazonservices.com/"><Error><Type>Sender</Type>'
            f'<Code>{code}</Code><Message>{escape(message)}</Message></Error>'
            f'<RequestID>{request_id()}</RequestID></ErrorResponse>')


def element(tag, inner, attributes=''):
    return f'<{tag}{attributes}>{inner}</{tag}>' if inner else f'<{tag}{attributes}/>'


def response_xml(action, xmlns, inner):
    return (f'<?xml version="1.0"?>\n<{action}Response xmlns="{xmlns}">{inner}'
            f'<ResponseMetadata><RequestId>{request_id()}</RequestId></ResponseMetadata></{action}Response>')


def signature(secret, host, path, params):
    enc = lambda s: quote(s, safe='')  # RFC 3986: only A-Z a-z 0-9 - _ . ~ stay literal
    canonical = '&'.join(enc(k) + '=' + enc(v) for k, v in sorted(params.items()) if k != 'Signature')
    digest = hmac.new(secret.encode(), '\n'.join(['POST', host, path, canonical]).encode(), hashlib.sha256).digest()
    return base64.b64encode(digest).decode()


def marketplace(seller, mp_id):
    if mp_id not in seller['marketplace_ids']:
        raise MwsError(400, 'InvalidParameterValue', f'Seller {seller["seller_id"]} is not registered in marketplace {mp_id!r}.')
    return DATA['marketplaces'][mp_id]


def catalog_item(asin, mp_id):
    return next((i for i in DATA['catalog'] if i['asin'] == asin and mp_id in i['marketplace_ids']), None)


def offers_for(asin, mp_id):
    currency = DATA['marketplaces'][mp_id]['currency']
    found = [o for o in catalog_item(asin, mp_id)['offers'] if o['currency'] == currency]
    for seller_id, own in OFFERS.items():
        found += [{'seller_id': seller_id, 'price': o['price'], 'currency': currency}
                  for (m, _), o in own.items() if m == mp_id and o['asin'] == asin and o['quantity'] > 0]
    return found


def list_participations(seller, params, body, headers):
    parts = ''.join(f'<Participation><MarketplaceId>{m}</MarketplaceId><SellerId>{seller["seller_id"]}</SellerId>'
                    '<HasSellerSuspendedListings>No</HasSellerSuspendedListings></Participation>'
                    for m in seller['marketplace_ids'])
    markets = ''.join(f'<Marketplace><MarketplaceId>{m}</MarketplaceId><Name>{mp["name"]}</Name>'
                      f'<DefaultCountryCode>{mp["country"]}</DefaultCountryCode><DefaultCurrencyCode>{mp["currency"]}'
                      f'</DefaultCurrencyCode><DefaultLanguageCode>{mp["language"]}</DefaultLanguageCode>'
                      f'<DomainName>{mp["domain"]}</DomainName></Marketplace>'
                      for m, mp in ((m, DATA['marketplaces'][m]) for m in seller['marketplace_ids']))
    return 200, 'text/xml', response_xml('ListMarketplaceParticipations', 'https://mws.amazonservices.com/Sellers/2011-07-01',
        f'<ListMarketplaceParticipationsResult><ListParticipations>{parts}</ListParticipations>'
        f'<ListMarketplaces>{markets}</ListMarketplaces></ListMarketplaceParticipationsResult>')


def list_matching_products(seller, params, body, headers):
    mp_id = params.get('MarketplaceId', '')
    mp = marketplace(seller, mp_id)
    query = params.get('Query', '').strip()
    words = set(re.findall(r'\w+', query.lower()))

    def matches(item):
        return (query.upper() in (item['asin'], item.get('ean'), item.get('upc'))
                or (words and words <= set(re.findall(r'\w+', item['title'].lower()))))

    products = ''
    for item in [i for i in DATA['catalog'] if mp_id in i['marketplace_ids'] and matches(i)][:10]:
        rank = (f'<SalesRank><ProductCategoryId>{escape(item["product_group"].lower().replace(" ", "_"))}_display_on_website'
                f'</ProductCategoryId><Rank>{item["sales_rank"]}</Rank></SalesRank>') if item.get('sales_rank') else ''
        products += (f'<Product><Identifiers><MarketplaceASIN><MarketplaceId>{mp_id}</MarketplaceId><ASIN>{item["asin"]}</ASIN>'
                     f'</MarketplaceASIN></Identifiers><AttributeSets><ns2:ItemAttributes xml:lang="{mp["language"].replace("_", "-")}">'
                     f'<ns2:Binding>{escape(item["binding"])}</ns2:Binding><ns2:Manufacturer>{escape(item["manufacturer"])}</ns2:Manufacturer>'
                     f'<ns2:ProductGroup>{escape(item["product_group"])}</ns2:ProductGroup><ns2:SmallImage><ns2:URL>'
                     f'{escape(item["small_image_url"])}</ns2:URL><ns2:Height Units="pixels">75</ns2:Height>'
                     f'<ns2:Width Units="pixels">75</ns2:Width></ns2:SmallImage><ns2:Title>{escape(item["title"])}</ns2:Title>'
                     f'</ns2:ItemAttributes></AttributeSets><Relationships/>{element("SalesRankings", rank)}</Product>')
    ns = 'http://mws.amazonservices.com/schema/Products/2011-10-01'
    products = element('Products', products, f' xmlns:ns2="{ns}/default.xsd"')
    return 200, 'text/xml', response_xml('ListMatchingProducts', ns,
                                         f'<ListMatchingProductsResult status="Success">{products}</ListMatchingProductsResult>')


def lowest_offer_listings(seller, params, body, headers):
    mp_id = params.get('MarketplaceId', '')
    marketplace(seller, mp_id)
    asins = []
    while f'ASINList.ASIN.{len(asins) + 1}' in params:
        asins.append(params[f'ASINList.ASIN.{len(asins) + 1}'])
    if not asins:
        raise MwsError(400, 'InvalidParameterValue', 'ASINList.ASIN.1 is required.')
    results = ''
    for asin in asins:
        if not catalog_item(asin, mp_id):
            results += (f'<GetLowestOfferListingsForASINResult ASIN={quoteattr(asin)} status="ClientError"><Error><Type>Sender</Type>'
                        f'<Code>InvalidParameterValue</Code><Message>ASIN {escape(asin)} is not valid for marketplace {mp_id}.'
                        '</Message></Error></GetLowestOfferListingsForASINResult>')
            continue
        offers = [o for o in offers_for(asin, mp_id)
                  if not (params.get('ExcludeMe', '').lower() == 'true' and o['seller_id'] == seller['seller_id'])]
        listing = ''
        if offers:
            low = min(offers, key=lambda o: o['price'])
            same = sum(1 for o in offers if o['price'] == low['price'])
            money = lambda tag, amount: (f'<{tag}><CurrencyCode>{low["currency"]}</CurrencyCode>'
                                         f'<Amount>{amount:.2f}</Amount></{tag}>')
            listing = ('<LowestOfferListing><Qualifiers><ItemCondition>New</ItemCondition><ItemSubcondition>New</ItemSubcondition>'
                       '<FulfillmentChannel>Merchant</FulfillmentChannel><ShipsDomestically>True</ShipsDomestically>'
                       '<ShippingTime><Max>0-2 days</Max></ShippingTime><SellerPositiveFeedbackRating>98-100%'
                       f'</SellerPositiveFeedbackRating></Qualifiers><NumberOfOfferListingsConsidered>{same}'
                       '</NumberOfOfferListingsConsidered><SellerFeedbackCount>100</SellerFeedbackCount>'
                       f'<Price>{money("LandedPrice", low["price"])}{money("ListingPrice", low["price"])}{money("Shipping", 0)}'
                       f'</Price><MultipleOffersAtLowestPrice>{"True" if same > 1 else "False"}</MultipleOffersAtLowestPrice>'
                       '</LowestOfferListing>')
        results += (f'<GetLowestOfferListingsForASINResult ASIN={quoteattr(asin)} status="Success"><AllOfferListingsConsidered>'
                    f'true</AllOfferListingsConsidered><Product><Identifiers><MarketplaceASIN><MarketplaceId>{mp_id}</MarketplaceId>'
                    f'<ASIN>{escape(asin)}</ASIN></MarketplaceASIN></Identifiers>{element("LowestOfferListings", listing)}</Product>'
                    '</GetLowestOfferListingsForASINResult>')
    return 200, 'text/xml', response_xml('GetLowestOfferListingsForASIN',
                                         'http://mws.amazonservices.com/schema/Products/2011-10-01', results)


def submit_feed(seller, params, body, headers):
    if headers.get('Content-MD5', '').strip() != base64.b64encode(hashlib.md5(body).digest()).decode():
        raise MwsError(400, 'ContentMD5DoesNotMatch', 'The Content-MD5 header does not match the MD5 of the feed body.')
    feed_type = params.get('FeedType', '')
    if feed_type not in (LISTING_FEED, PRICE_FEED):
        raise MwsError(400, 'InvalidParameterValue', f'FeedType {feed_type!r} is not accepted here.')
    mp_id = params.get('MarketplaceIdList.Id.1', '')
    marketplace(seller, mp_id)
    feed_id = str(50001 + len(FEEDS))
    now = time.time()
    FEEDS[feed_id] = {'seller': seller['seller_id'], 'type': feed_type, 'marketplace': mp_id,
                      'body': body.decode(headers.get_content_charset() or 'utf-8', 'replace'), 'submitted': now, 'report': None}
    submitted = time.strftime('%Y-%m-%dT%H:%M:%S+00:00', time.gmtime(now))
    return 200, 'text/xml', response_xml('SubmitFeed', 'http://mws.amazonaws.com/doc/2009-01-01/',
        f'<SubmitFeedResult><FeedSubmissionInfo><FeedSubmissionId>{feed_id}</FeedSubmissionId><FeedType>{feed_type}</FeedType>'
        f'<SubmittedDate>{submitted}</SubmittedDate><FeedProcessingStatus>_SUBMITTED_</FeedProcessingStatus>'
        '</FeedSubmissionInfo></SubmitFeedResult>')


def feed_result(seller, params, body, headers):
    feed_id = params.get('FeedSubmissionId', '')
    feed = FEEDS.get(feed_id)
    if not feed or feed['seller'] != seller['seller_id']:
        raise MwsError(400, 'InvalidParameterValue', f'FeedSubmissionId {feed_id!r} is not known for seller {seller["seller_id"]}.')
    if feed['report'] is None:
        raise MwsError(404, 'FeedProcessingResultNotReady', f'FeedProcessingResultNotReady: feed {feed_id} is still being processed.')
    return 200, 'text/plain', feed['report']


def process_feed(feed):
    """Applies the feed's rows to the seller's offers and writes the processing report."""
    own = OFFERS.setdefault(feed['seller'], {})
    lines = [line.rstrip('\r') for line in feed['body'].split('\n')]
    headers = [n for n, line in enumerate(lines) if line.split('\t')[0] == 'sku']
    columns = {name: n for n, name in enumerate(lines[headers[-1]].split('\t'))} if headers else {}
    rows = [line.split('\t') for line in lines[headers[-1] + 1:] if line.strip()] if headers else []
    failures = []
    for number, row in enumerate(rows, 1):
        get = lambda name: row[columns[name]].strip() if columns.get(name, len(row)) < len(row) else ''
        sku, price, quantity, asin = get('sku'), get('price'), get('quantity'), get('product-id')
        key = (feed['marketplace'], sku)
        if feed['type'] == LISTING_FEED and not catalog_item(asin, feed['marketplace']):
            failures.append((number, sku, 8560, f'SKU {sku}: ASIN {asin!r} matches no product in marketplace {feed["marketplace"]}.'))
        elif feed['type'] == PRICE_FEED and key not in own:
            failures.append((number, sku, 13013, f'SKU {sku} is not one of your listings in marketplace {feed["marketplace"]}.'))
        elif not re.fullmatch(r'\d+(\.\d+)?', price) or float(price) <= 0:
            failures.append((number, sku, 90244, f'SKU {sku}: the price {price!r} is not a positive number.'))
        elif not re.fullmatch(r'\d+', quantity):
            failures.append((number, sku, 90244, f'SKU {sku}: the quantity {quantity!r} is not a whole number of 0 or more.'))
        elif feed['type'] == LISTING_FEED:
            own[key] = {'asin': asin, 'price': float(price), 'quantity': int(quantity)}
        else:
            own[key].update(price=float(price), quantity=int(quantity))
    report = ['Feed Processing Summary:', f'\tNumber of records processed\t\t{len(rows)}',
              f'\tNumber of records successful\t\t{len(rows) - len(failures)}', '']
    if failures:
        report.append('original-record-number\tsku\terror-code\terror-type\terror-message')
        report += [f'{n}\t{sku}\t{code}\tError\t{message}' for n, sku, code, message in failures]
    feed['report'] = '\n'.join(report)


ACTIONS = {
    ('/Sellers/2011-07-01', 'ListMarketplaceParticipations'): list_participations,
    ('/Products/2011-10-01', 'ListMatchingProducts'): list_matching_products,
    ('/Products/2011-10-01', 'GetLowestOfferListingsForASIN'): lowest_offer_listings,
    ('/', 'SubmitFeed'): submit_feed,
    ('/', 'GetFeedSubmissionResult'): feed_result,
}


def mws(path, params, body, headers):
    for feed in FEEDS.values():  # feeds are processed, in submission order, once their delay has passed
        if feed['report'] is None and time.time() >= feed['submitted'] + FEED_DELAY:
            process_feed(feed)
    seller = next((s for s in DATA['sellers'] if s['access_key'] == params.get('AWSAccessKeyId')), None)
    if not seller:
        raise MwsError(401, 'InvalidAccessKeyId', 'The AWS Access Key Id you provided does not exist in our records.')
    if params.get('SellerId', params.get('Merchant')) != seller['seller_id']:
        raise MwsError(401, 'AccessDenied', 'Access denied: the seller id does not belong to this access key.')
    host = headers.get('Host', '').split(':')[0].lower()
    if not hmac.compare_digest(signature(seller['secret_key'], host, path, params).encode(),
                               params.get('Signature', '').encode()):
        raise MwsError(403, 'SignatureDoesNotMatch', 'The request signature we calculated does not match the signature you provided.')
    action = ACTIONS.get((path, params.get('Action')))
    if not action:
        raise MwsError(400, 'InvalidParameterValue', f'Action {params.get("Action")!r} is not served at path {path!r}.')
    return action(seller, params, body, headers)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'  # answers "Expect: 100-continue" (httpclient 4.0 waits 3 s for it otherwise)
    timeout = 60                   # closes kept-alive connections that stay idle

    def parse_request(self):
        # httpclient 4.0 sends "POST  HTTP/1.1" (empty path) for a bare "https://host": read it as "/".
        method, _, rest = self.raw_requestline.partition(b' ')
        if rest.startswith(b' '):
            self.raw_requestline = method + b' /' + rest
        return super().parse_request()

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def reply(self, status, content_type, text):
        data = text.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type + '; charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class MwsHandler(Handler):
    def do_POST(self):
        url = urlsplit(self.path)
        body = self.body()
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        if self.headers.get_content_type() == 'application/x-www-form-urlencoded':
            params.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        with LOCK:
            try:
                status, content_type, text = mws(url.path or '/', params, body, self.headers)
            except MwsError as e:
                status, content_type, text = e.status, 'text/xml', error_xml(e.code, e.message)
        self.reply(status, content_type, text)

    def do_GET(self):  # e.g. the catalog's small image URLs: there are no images here
        self.reply(404, 'text/plain', 'Not found')


def save_setting(request):
    SETTINGS[request['email_id']] = request
    return 200, 'application/json', json.dumps({'status': 'success', 'email_id': request['email_id']})


def save_products(request):
    products = request['product']
    products = json.loads(products) if isinstance(products, str) else products
    stored = PRODUCTS.setdefault(request['email_id'], {})
    for product in products:
        stored[product['sku']] = product
    return 200, 'application/json', json.dumps({'status': 'success', 'stored': len(products)})


def product_data(request):
    rest = list(PRODUCTS.get(request['email_id'], {}).values())[int(request['list_size']):]
    if not rest:
        return 200, 'text/plain', '1'
    keys = {'asin': 'asin', 'produt_title': 'title', 'sku': 'sku', 'qunatity': 'quantity', 'sales_rank': 'sales_rank',
            'currency': 'currency', 'price': 'price', 'image_url': 'image_url'}  # the app reads these (misspelt) names
    return 200, 'application/json', json.dumps([{out: p.get(name, '') for out, name in keys.items()} for p in rest])


BACKEND = {
    '/fortest/app/amazon/usersetting.php': save_setting,
    '/api/productdetail.php': save_products,
    '/api/productdata.php': product_data,
}


class BackendHandler(Handler):
    def do_POST(self):
        route = BACKEND.get(urlsplit(self.path).path)
        body = self.body()
        if not route:
            return self.reply(404, 'text/plain', 'Not found')
        try:  # the body is JSON whatever the Content-Type says
            with LOCK:
                status, content_type, text = route(json.loads(body))
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            status, content_type, text = 400, 'application/json', json.dumps({'status': 'error', 'message': repr(e)})
        self.reply(status, content_type, text)

    def do_GET(self):  # lets a test read back the stored settings of one email
        url = urlsplit(self.path)
        with LOCK:
            setting = SETTINGS.get(dict(parse_qsl(url.query)).get('email_id'))
        if url.path == '/fortest/app/amazon/usersetting.php' and setting is not None:
            return self.reply(200, 'application/json', json.dumps(setting))
        self.reply(404, 'text/plain', 'Not found')


def main():
    global DATA, FEED_DELAY
    parser = argparse.ArgumentParser(description='MWS and back-end stand-ins for runs and tests.')
    parser.add_argument('--feed-delay', type=float, default=float(os.environ.get('MWS_FEED_DELAY', 2)),
                        help='seconds from SubmitFeed until its result is ready (default: $MWS_FEED_DELAY or 2)')
    parser.add_argument('--data', default=HERE / 'mws-data.json')
    parser.add_argument('--cert', default=HERE / 'run' / 'mws.crt')
    parser.add_argument('--key', default=HERE / 'run' / 'mws.key')
    args = parser.parse_args()
    DATA, FEED_DELAY = json.loads(Path(args.data).read_text()), args.feed_delay
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    mws_server = ThreadingHTTPServer(('127.0.0.1', 443), MwsHandler)
    mws_server.socket = context.wrap_socket(mws_server.socket, server_side=True, do_handshake_on_connect=False)
    backend_server = ThreadingHTTPServer(('127.0.0.1', 8089), BackendHandler)
    backend_server.socket = context.wrap_socket(backend_server.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=backend_server.serve_forever, daemon=True).start()
    print(f'MWS stand-in on https://127.0.0.1:443 (feed delay {FEED_DELAY}s), back end on https://127.0.0.1:8089', flush=True)
    mws_server.serve_forever()


if __name__ == '__main__':
    main()
