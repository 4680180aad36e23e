# Menu action of the Hello Python extension: prints the accounts of the open book
book = pelnovia_data
if book is None:
    print "hello: no book is open"
else:
    for acct in book.getRootAccount().getSubAccounts():
        print "hello: %s %s" % (acct.getAccountName(), acct.getCurrencyType().formatSemiFancy(acct.getBalance(), '.'))
