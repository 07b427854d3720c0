package com.drasavo.gestao.data.remote
